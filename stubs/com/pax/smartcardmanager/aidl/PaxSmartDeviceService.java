package com.pax.smartcardmanager.aidl;

/*
 * Stand-in for the terminal's "PaxSmartDeviceServcie" (the system service behind
 * IPaxSmartDeviceManager): it counts the scans of the QR code reader. scanned() is the
 * terminal's side: each scan is reported to it.
 */
public class PaxSmartDeviceService extends IPaxSmartDeviceManager.Stub {
    private long scans;

    public synchronized void scanned() {
        scans++;
    }

    @Override
    public synchronized long getScanCount() {
        return scans;
    }
}

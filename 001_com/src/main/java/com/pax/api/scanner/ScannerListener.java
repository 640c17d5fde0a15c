package com.pax.api.scanner;

/**
 * Receives the results of a scan session: each code read, then the end of the session, or its
 * cancellation.
 */
public interface ScannerListener {

    void scanOnRead(ScanResult result);

    void scanOnComplete();

    void scanOnCancel();
}

/*
 * Drives a barcode scanner through ScannerManager for one shared instance. open starts the scanner
 * and sets the front-CCD preference from the scanner type, start registers a listener that
 * forwards reads, completion and cancel to an IScanListener, and close stops scanning. The timeout
 * and continuous-scan setters adjust the same manager. Every public method first asks ServiceUtils
 * whether the SCANNER module is enabled and, when it is not, does nothing or returns false.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.scanner.BarcodeParam;
import com.pax.api.scanner.ScanResult;
import com.pax.api.scanner.ScannerListener;
import com.pax.api.scanner.ScannerManager;
import com.pax.dal.IScanner;
import com.pax.dal.entity.EScannerType;
import com.pax.dal.impl.utils.ServiceUtils;

class ScannerDevice implements IScanner {

    private static ScannerDevice instance;
    private Context context;
    private EScannerType scannerType;

    private ScannerDevice() {
    }

    /**
     * Every call replaces the stored context and scanner type on the shared instance, so the last
     * caller's values apply to all holders of it.
     */
    public synchronized static ScannerDevice getInstance(Context context, EScannerType scannerType) {
        if (instance == null) {
            instance = new ScannerDevice();
        }
        instance.context = context;
        instance.scannerType = scannerType;
        return instance;
    }

    /**
     * Applies the front-CCD preference after scanOpen whether or not the open succeeded. FRONT and
     * LEFT map to true, and any other type, including null, maps to false.
     */
    public boolean open() {
        boolean hasOpen = false;
        if (ServiceUtils.isModuleEnable("SCANNER", context)) {
            ScannerManager scannerManager = ScannerManager.getInstance(context);
            hasOpen = scannerManager.scanOpen();
            BarcodeParam barcodeParam = scannerManager.getBarcodeParam();
            if (scannerType == EScannerType.FRONT || scannerType == EScannerType.LEFT) {
                barcodeParam.paramMap.put("preferences_use_front_ccd", true);
            } else {
                barcodeParam.paramMap.put("preferences_use_front_ccd", false);
            }
            scannerManager.setBarcodeParam(barcodeParam);
        }
        return hasOpen;
    }


    public void start(final IScanListener listener) {
        if (ServiceUtils.isModuleEnable("SCANNER", context)) {
            ScannerListener scannerListener = new ScannerListener() {
                @Override
                public void scanOnRead(ScanResult scanResult) {
                    if (listener != null) {
                        listener.onRead(scanResult.getContent());
                    }
                }

                @Override
                public void scanOnComplete() {
                    // Completion closes the scanner before notifying the listener, so onFinish
                    // runs with the scanner already closed; the read and cancel callbacks do not
                    // close it.
                    ScannerManager.getInstance(context).scanClose();
                    if (listener != null) {
                        listener.onFinish();
                    }
                }

                @Override
                public void scanOnCancel() {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            };
            ScannerManager.getInstance(context).scanStart(scannerListener);
        }
    }

    /**
     * Uses scanStop, not scanClose; only the completion callback calls scanClose.
     */
    public void close() {
        if (ServiceUtils.isModuleEnable("SCANNER", context)) {
            ScannerManager.getInstance(context).scanStop();
        }
    }

    public void setTimeOut(int milliseconds) {
        if (ServiceUtils.isModuleEnable("SCANNER", context)) {
            ScannerManager.getInstance(context).setTimeOut(milliseconds);
        }
    }

    public boolean setContinuousTimes(int times) {
        if (ServiceUtils.isModuleEnable("SCANNER", context)) {
            return ScannerManager.getInstance(context).setBatchScanMode(times);
        }
        return false;
    }

    public void setContinuousInterval(int milliseconds) {
        if (ServiceUtils.isModuleEnable("SCANNER", context)) {
            ScannerManager.getInstance(context).setContinuousScanPeriod(milliseconds);
        }
    }

}

/*
 * Decodes barcodes from image data by delegating to the ScannerManagerLite singleton captured when
 * the instance is built. init passes the context and the frame width and height, decode hands one
 * image buffer to startDecode, and release calls unInit. Every method does nothing if the manager
 * reference is null.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.scanner.ScanResult;
import com.pax.api.scanner.lite.IScannerManager;
import com.pax.api.scanner.lite.ScannerManagerLite;
import com.pax.dal.IScanCodec;
import com.pax.dal.entity.DecodeResult;

class ScanCodecDevice implements IScanCodec {
    private static ScanCodecDevice instance;
    private IScannerManager scannerManager = null;

    private ScanCodecDevice() {
        scannerManager = ScannerManagerLite.getInstance();
    }

    public synchronized static ScanCodecDevice getInstance() {
        if (instance == null) {
            instance = new ScanCodecDevice();
        }
        return instance;
    }


    public void disableFormat(int nAttribute) {
        if (scannerManager != null) {
            scannerManager.disableCodec(nAttribute);
        }
    }

    public void enableFormat(int nAttribute) {
        if (scannerManager != null) {
            scannerManager.enableCodec(nAttribute);
        }
    }

    public void init(Context context, int width, int height) {
        if (scannerManager != null) {
            scannerManager.init(context, width, height);
        }
    }

    /**
     * Returns null only when there is no manager. Otherwise it returns a DecodeResult, left
     * without content or format when startDecode returns null.
     */
    public DecodeResult decode(byte[] imgData) {
        DecodeResult decodeResult = null;
        if (scannerManager != null) {
            ScanResult scanResult = scannerManager.startDecode(imgData);
            decodeResult = new DecodeResult();
            if (scanResult != null) {
                decodeResult.setContent(scanResult.getContent());
                decodeResult.setFormat(scanResult.getFormat());
            }
        }
        return decodeResult;
    }

    public void release() {
        if (scannerManager != null) {
            scannerManager.unInit();
        }
    }
}

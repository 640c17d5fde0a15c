package com.pax.api.scanner.lite;

import android.content.Context;

import com.pax.api.scanner.ScanResult;

/**
 * A barcode decoder working on camera frames: set up for a frame size, decode one frame, and
 * switch single code types (symbologies) on or off.
 */
public interface IScannerManager {

    /**
     * Prepares the decoder for frames of imgw x imgh pixels; false when it cannot.
     */
    boolean init(Context cxt, int imgw, int imgh);

    void unInit();

    /**
     * Decodes one frame; null when no code is found.
     */
    ScanResult startDecode(byte[] data);

    void enableCodec(int codec);

    void disableCodec(int codec);
}

package com.talrolia.decoder;

/*
 * Stand-in for com.talrolia.decoder.DecodeResult, the result that the native decoder (libDCL,
 * through Decoder.RunDecodeImage) fills: the barcode bytes, their length and the code id.
 */
public class DecodeResult {
    public byte[] byteBarcodeData;
    public int length;
    public byte codeId;

    public DecodeResult() {
    }
}

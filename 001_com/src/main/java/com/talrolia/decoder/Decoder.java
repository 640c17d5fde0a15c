/*
 * Exposes a barcode decoder implemented in a native library to Java code. The static initializer
 * loads the library when the class is first used. Each public method forwards its arguments
 * unchanged to one private native method. Some wrappers are declared void and drop the int the
 * native method returns, so only the int-returning wrappers pass a status back to the caller. The
 * object holds no Java state, so all decoder state lives on the native side.
 */
package com.talrolia.decoder;

import android.util.Log;

public class Decoder
{
    static {
        try {
            // Must run before any native method is called; otherwise those calls throw
            // UnsatisfiedLinkError.
            System.loadLibrary("DCL");//libDCL.so
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Decoder.java","decoder control layer so loaded error");
        }
    }

    //------------------------api method------------------------//
    //Connect() and Disconnect()
    public void connectToDecoder(){
        Connect();
    }

    public void disconnectFromDecoder(){
        Disconnect();
    }

    //InitDecoder
    public int InitDecoderEngine(int engType, int device){
        // Passes engine type and device straight to the native side and returns its int result
        // unchanged.
        return InitDecoder(engType, device);
    }

    public int getEngineType(){
        return GetEngineType();
    }

    //Symbology settings
    public void enableSymbology(int symID){
        EnableSymbology(symID);
    }

    public void disableSymbology(int symID){
        DisableSymbology(symID);
    }

    //Decoder setting defaults
    public void setSymbologyDefaults(int symID){
        DisableSymbology(symID);
    }

    public void setDecodeSearchLimit(int limit){
        SetDecodeSearchLimit(limit);
    }

    public void setDecodeAttemptLimit(int limit){
        SetDecodeAttemptLimit(limit);
    }

    //Image view utils
    public byte[] getLastImage(){
        return GetLastImage();
    }
    public byte[] getBarcodeByteData(){
        return GetBarcodeByteData();
    }//return byte[]

    //DecodeImage()
    public void RunDecodeImage( byte[] capStates, DecodeResult decodeResult, int jpegPlus, int imagerDevice)
    {
        // The capture state bytes and the DecodeResult object are handed to the native code as
        // they are; the wrapper adds no checks on them.
        DecodeImage(capStates, decodeResult, jpegPlus, imagerDevice);
    }

    //WaitForDecode()
    public void waitForDecode(int timeOut){
        // The timeout value goes to the native side unchanged; its unit is set there.
        WaitForDecode(timeOut);
    }

    //Get barcode data
    public byte getCodeID(){
        // This getter and the next three read data about a barcode from the native side, as single
        // bytes or as an int length.
        return GetBarcodeCodeID();
    }

    public byte getAimID(){
        return GetBarcodeAimID();
    }

    public byte getAimModifier(){
        return GetBarcodeAimModifier();
    }

    public int getLength(){
        return GetBarcodeLength();
    }

    //Start/Stop Scanning
    public int startScanning(){
        // Returns the native status unchanged, as does stopScanning.
        return StartScanning();
    }

    public int stopScanning(){
        return StopScanning();
    }

    //Image Width and Height
    public int getImageWidth(){
        // The width and height come from the native side as separate calls.
        return GetImageWidth();
    }

    public int getImageHeight(){
        return GetImageHeight();
    }
    //------------------------api method------------------------//

    private native int Connect();
    private native int Disconnect();
    private native int InitDecoder(int engType, int device);
    private native int GetEngineType();
    private native int EnableSymbology(int symID);
    private native int DisableSymbology(int symID);
    private native int SetDecodeAttemptLimit(int limit);
    private native int SetDecodeSearchLimit(int limit);
    private native byte[] GetLastImage();
    private native byte[] GetBarcodeByteData();
    private native int DecodeImage( byte[] capStates, DecodeResult decodeResult, int jpegPlus, int imagerDevice );
    private native int WaitForDecode(int timeOut);
    private native byte GetBarcodeCodeID();
    private native byte GetBarcodeAimID();
    private native byte GetBarcodeAimModifier();
    private native int GetBarcodeLength();
    private native int StartScanning();
    private native int StopScanning();
    private native int GetImageWidth();
    private native int GetImageHeight();
}

/*
 * Drives a receipt printer through the native MonPrinter calls, using one lazily created instance
 * that registers itself with the shared RpcClient when built and unregisters in finalize. Each
 * public method checks PaxUtil.isMultiLockSupport(): if true it calls the native layer directly,
 * otherwise it runs the same call inside synchronized(mRpcClient.mLock), so it cannot overlap
 * other calls that hold that lock. Calls that return a status turn a nonzero result into a
 * PrintException carrying that code. A missing native library (UnsatisfiedLinkError) becomes code
 * 100, and an IOException is mapped through PrintException.getPrintException. prnBitmap is the one
 * heavy path: it scales the image to the page width, packs it into 1-bit rows and sends it in
 * packets of at most 255 rows.
 */
package com.pax.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.pax.api.model.DEVICE_INFO;
import com.pax.api.model.ST_FONT;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import pax.util.DevUtils;
import pax.util.MonPrinter;
import pax.util.PaxUtil;
import pax.util.RpcClient;

public class PrintManager {
    /**
     * The single shared instance; finalize sets it back to null so the next getInstance builds a
     * new one.
     */
    private static PrintManager uniqueInstance = null;
    /**
     * Client from RpcClient.getInstance(); its mLock serializes native calls when multi-lock
     * support is absent. finalize sets it to null.
     */
    private RpcClient mRpcClient;
    private static final String TAG = "PrintManager";

    /**
     * Default printable width in dots, which is 48 bytes per bitmap row.
     */
    private static final int PRN_DOTS_PER_LINE = 384;
    /**
     * Width used on an E820 when firmware gives no device info, which is 72 bytes per bitmap row.
     */
    private static final int PRN_DOTS_PER_LINE_E820 = 576;

    private static final int RET_OK = 0;
    /**
     * Font selection results from the native layer, matched in prnSelectFontEx to specific
     * messages. They are bytes, so after widening they compare equal to ints -1, -2, -3 and -4.
     */
    private static final byte SINGLE_FONT_NOT_EXSIT = (byte) 0xFF;
    private static final byte MUTI_FONT_NOT_EXSIT = (byte) 0xFE;
    private static final byte SINGLE_OVER_SIZE = (byte) 0xFD;
    private static final byte MUTI_OVER_SIZE = (byte) 0xFC;

    /**
     * Failure to obtain the RpcClient is rethrown as code 99. Registration with synManagersStatus
     * happens only after the client is in place.
     */
    private PrintManager() throws PrintException {
        try {
            this.mRpcClient = RpcClient.getInstance();
        } catch (PosSideException e) {
            e.printStackTrace();
            throw new PrintException((byte) 99);
        }

        RpcClient.synManagersStatus(this, true);
    }

    /**
     * Synchronized so two threads cannot each create and register an instance.
     */
    public static synchronized PrintManager getInstance() throws PrintException {
        if (null == uniqueInstance) {
            uniqueInstance = new PrintManager();
        }

        return uniqueInstance;
    }

    /**
     * The Context is ignored and gives the same instance as the no-argument form.
     */
    public static PrintManager getInstance(Context context) throws PrintException {
        return getInstance();
    }

    /**
     * Does work only while mRpcClient is non-null, so a second call does nothing. It unregisters,
     * finalizes the client, then clears both references. Any Throwable on the way becomes code 99.
     */
    public void finalize() throws PrintException {
        try {
            if (null != this.mRpcClient) {
                System.out.println("PrintManager finalize()");
                RpcClient.synManagersStatus(this, false);
                this.mRpcClient.finalize();
                this.mRpcClient = null;
                uniqueInstance = null;
                super.finalize();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new PrintException((byte) 99);
        }
    }

    /**
     * A nonzero PrnInit result is logged and thrown as its own code.
     */
    private void prnInitEx() throws PrintException {
        try {
            byte ret;

            ret = MonPrinter.PrnInit();
            if (ret != RET_OK) {
                Log.e(TAG, "prnInit ret = " + ret);
                throw new PrintException(ret);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            throw PrintException.getPrintException(e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            throw new PrintException((byte) 100);
        }
    }

    /**
     * Public entry follows the shared pattern: call directly with multi-lock support, otherwise
     * hold mRpcClient.mLock for the whole native call.
     */
    public void prnInit() throws PrintException {
        if (PaxUtil.isMultiLockSupport()) {
            prnInitEx();
        } else {
            synchronized (mRpcClient.mLock) {
                prnInitEx();
            }
        }
    }

    private void prnFontSetEx(byte engFontSize, byte chnFontSize) {
        MonPrinter.PrnFontSet(engFontSize, chnFontSize);
    }

    public void prnFontSet(byte engFontSize, byte chnFontSize) {
        if (PaxUtil.isMultiLockSupport()) {
            MonPrinter.PrnFontSet(engFontSize, chnFontSize);
        } else {
            synchronized (mRpcClient.mLock) {
                MonPrinter.PrnFontSet(engFontSize, chnFontSize);
            }
        }
    }

    private void prnSpaceSetEx(byte wordSpace, byte lineSpace) {
        MonPrinter.PrnSpaceSet(wordSpace, lineSpace);
    }

    public void prnSpaceSet(byte wordSpace, byte lineSpace) {
        if (PaxUtil.isMultiLockSupport()) {
            MonPrinter.PrnSpaceSet(wordSpace, lineSpace);
        } else {
            synchronized (mRpcClient.mLock) {
                MonPrinter.PrnSpaceSet(wordSpace, lineSpace);
            }
        }
    }

    private void prnStepEx(short pixel) {
        MonPrinter.PrnStep(pixel);
    }

    public void prnStep(short pixel) {
        if (PaxUtil.isMultiLockSupport()) {
            MonPrinter.PrnStep(pixel);
        } else {
            synchronized (mRpcClient.mLock) {
                MonPrinter.PrnStep(pixel);
            }
        }
    }

    /**
     * Turns a bitmap into one byte array per row, 8 pixels per byte, leftmost pixel in the high
     * bit. Example: width 10 gives 2 bytes per row, and pixel 9 sets bit 0x40 of byte 1. Each row
     * array starts zeroed, so only dark pixels set bits.
     */
    private byte[][] prnTranformImagePixels(Bitmap bitmap, int bitmapThreshold) {
        byte[][] imgPixel;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width];
        int bytesPerLine = (width + 7) / 8;
        imgPixel = new byte[height][];

        for (int y = 0; y < height; y++) {
            imgPixel[y] = new byte[bytesPerLine];
            Arrays.fill(pixels, 0);
            // Reads a single row at a time, so only one row of ARGB ints is held in memory.
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            int pixel;
            for (int j = 0; j < width; j++) {
                pixel = pixels[j];
                // luminance of the pixel, dark pixels become printed dots
                pixel = (int) (Color.green(pixel) * 0.587 + 0.299 * Color.red(pixel)
                        + 0.114 * Color.blue(pixel));
                // With threshold 128, pure red (255,0,0) gives luminance 76 and prints a dot,
                // while white gives 255 and stays blank. A threshold of 0 prints nothing, and any
                // threshold above 255 prints every pixel.
                if (pixel < bitmapThreshold) {
                    imgPixel[y][j / 8] |= (1 << (7 - j % 8)) & 0xff;
                }
            }
        }
        return imgPixel;
    }

    /**
     * bmpBuf layout is built by prnBitmap: a row count byte, then for each row a big-endian 2-byte
     * width and the row bytes.
     */
    private void prnBitmapEx(byte[] bmpBuf) throws PrintException {
        try {
            byte ret;

            ret = MonPrinter.PrnLogo(bmpBuf);
            if (ret != RET_OK) {
                throw new PrintException(ret);
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            throw PrintException.getPrintException(e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            throw new PrintException((byte) 100);
        }
    }

    /**
     * Builds packets in the layout described on prnBitmapEx and sends each one in turn. A null
     * bitmap is rejected with code 98.
     */
    public void prnBitmap(Bitmap bitmap, int bitmapThreshold) throws PrintException {
        short maxPageWidth;

        if (bitmap == null) {
            throw new PrintException((byte) 98, "bitmap cannot be null");
        }

        DEVICE_INFO deviceInfo = DevUtils.getDeviceInfo();

        // Page width comes from firmware-reported info when available and positive. Without
        // firmware info, an E820 uses 576 dots and any other device uses 384.
        if (deviceInfo.isFWSupport == 0x01) {
            if (deviceInfo.printerMaxPageWidth > 0) {
                maxPageWidth = deviceInfo.printerMaxPageWidth;
            } else {
                maxPageWidth = PRN_DOTS_PER_LINE;
            }
        } else if (PaxUtil.isE820()) {
            maxPageWidth = PRN_DOTS_PER_LINE_E820;
        } else {
            maxPageWidth = PRN_DOTS_PER_LINE;
        }

        // Only wider images are changed, scaled down with the same factor on both axes. Example:
        // 768x200 on a 384-dot page uses factor 0.5 and becomes 384x100. Narrower images are never
        // enlarged.
        if (bitmap.getWidth() > maxPageWidth) {
            Matrix m = new Matrix();
            float scaleFactor = (float) maxPageWidth / bitmap.getWidth();
            m.postScale(scaleFactor, scaleFactor);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), m, true);
        }

        byte[][] data = prnTranformImagePixels(bitmap, bitmapThreshold);
        // A packet holds at most 255 rows because the row count is one byte. 300 rows send 255
        // then 45; 510 rows send 255 and 255.
        int packets = (data.length + 254) / 255;
        int rowCount;
        // Page width in whole bytes, for example 384 / 8 = 48.
        int maxWidthBytes = maxPageWidth / 8;
        int y = 0;

        for (int n = 0; n < packets; ++n) {
            rowCount = 255;
            if (n == packets - 1) {
                rowCount = data.length - n * 255;
            }

            int width;
            byte[] buff;
            // Every row has the same length, so the first row's length stands for all rows.
            width = data[0].length;

            // Keeps rows within the page width when the width in dots is not a multiple of 8.
            // Example: a 380-dot page gives 47 bytes, while a 380-pixel row packs into 48 bytes.
            // The copy then takes only the first 47 bytes of each row.
            if (width > maxWidthBytes) {
                width = maxWidthBytes;
            }

            // One count byte plus, for each row, 2 width bytes and the row bytes. Example: 255
            // rows of 48 bytes need 50*255+1 = 12751 bytes.
            buff = new byte[(width + 2) * rowCount + 1];
            int offset = 1;
            // A count of 255 is stored as the byte pattern 0xFF (the signed value -1 in Java).
            buff[0] = (byte) rowCount;

            for (int i = 0; i < rowCount; i++) {
                // Big-endian width: 48 bytes is written as 0x00, 0x30.
                buff[offset++] = (byte) (width / 256);
                buff[offset++] = (byte) (width % 256);
                // y is not reset between packets, so the second packet starts at source row 255.
                System.arraycopy(data[y++], 0, buff, offset, width);
                offset += width;
            }

            // The lock is taken once per packet, not around the whole image, so other locked calls
            // can run between packets.
            if (PaxUtil.isMultiLockSupport()) {
                prnBitmapEx(buff);
            } else {
                synchronized (mRpcClient.mLock) {
                    prnBitmapEx(buff);
                }
            }
        }
    }

    /**
     * Uses a threshold of 128, halfway across the 0 to 255 luminance range.
     */
    public void prnBitmap(Bitmap bitmap) throws PrintException {
        prnBitmap(bitmap, 128);
    }

    /**
     * A nonzero PrnStart result is thrown as its own code. An IOException goes through
     * getPrintException.
     */
    private void prnStartEx() throws PrintException {
        try {
            byte ret;
            ret = MonPrinter.PrnStart();
            if (ret != RET_OK) {
                throw new PrintException(ret);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            throw PrintException.getPrintException(e.getMessage());
        }
    }

    public void prnStart() throws PrintException {
        if (PaxUtil.isMultiLockSupport()) {
            prnStartEx();
        } else {
            synchronized (mRpcClient.mLock) {
                prnStartEx();
            }
        }
    }

    private byte prnStatusEx() {
        return MonPrinter.PrnStatus();
    }

    /**
     * Returns the raw status byte without turning it into an exception. Reading and interpreting
     * it is left to the caller.
     */
    public byte prnStatus() {
        byte ret;

        if (PaxUtil.isMultiLockSupport()) {
            ret = prnStatusEx();
        } else {
            synchronized (mRpcClient.mLock) {
                ret = prnStatusEx();
            }
        }

        return ret;
    }

    private void prnLeftIndentEx(short leftIndent) {
        MonPrinter.PrnLeftIndent(leftIndent);
    }

    public void prnLeftIndent(short leftIndent) {
        if (PaxUtil.isMultiLockSupport()) {
            MonPrinter.PrnLeftIndent(leftIndent);
        } else {
            synchronized (mRpcClient.mLock) {
                MonPrinter.PrnLeftIndent(leftIndent);
            }
        }
    }

    private int prnGetDotLineEx() {
        return MonPrinter.PrnGetDotLine();
    }

    /**
     * Returns the native value unchanged, with no error mapping.
     */
    public int prnGetDotLine() {
        int ret;
        if (PaxUtil.isMultiLockSupport()) {
            ret = prnGetDotLineEx();
        } else {
            synchronized (mRpcClient.mLock) {
                ret = prnGetDotLineEx();
            }
        }
        return ret;
    }

    public void prnSetGray(int level) {
        if (PaxUtil.isMultiLockSupport()) {
            MonPrinter.PrnSetGray(level);
        } else {
            synchronized (mRpcClient.mLock) {
                MonPrinter.PrnSetGray(level);
            }
        }
    }

    /**
     * A null or empty name is rejected with code 98 before any native call. A NUL is added so the
     * native side gets a terminated string, encoded with the platform default charset. A nonzero
     * result is thrown as its own code.
     */
    private void prnSetFontNameEx(String fontName) throws PrintException {
        if (fontName == null || fontName.equals("")) {
            throw new PrintException((byte) 98);
        }

        try {
            int ret;
            fontName = fontName + '\0';
            ret = MonPrinter.PrnSetFont(fontName.getBytes());
            if (ret != RET_OK) {
                throw new PrintException((byte) ret);
            }

        } catch (UnsatisfiedLinkError e) {
            throw new PrintException((byte) 100);
        }
    }

    public void prnSetFontName(String fontName) throws PrintException {
        if (PaxUtil.isMultiLockSupport()) {
            prnSetFontNameEx(fontName);
        } else {
            synchronized (mRpcClient.mLock) {
                prnSetFontNameEx(fontName);
            }
        }
    }

    /**
     * A non-empty fontName takes the by-name path and ignores both arrays. Otherwise the two
     * arrays go to PrnSelectFont. The four known result codes get specific messages, and any other
     * nonzero result is thrown as its own code.
     */
    private void prnSelectFontEx(int[] singleCodeFontInt, int[] mutiCodeFontInt ,String fontName) throws PrintException {
        int ret = 0;

        if (fontName.length() > 0){
            ret = MonPrinter.PrnSetFont(fontName.getBytes());
        } else {
            ret = MonPrinter.PrnSelectFont(singleCodeFontInt, mutiCodeFontInt);
        }

        if (ret != RET_OK) {
            if (ret == SINGLE_FONT_NOT_EXSIT){
                throw new PrintException(SINGLE_FONT_NOT_EXSIT,
                        "The font specified by SingleCodeFont is not exist, select font fail.");
            } else if(ret == MUTI_FONT_NOT_EXSIT) {
                throw new PrintException(MUTI_FONT_NOT_EXSIT,
                        "The font specified by MultiCodeFont is not exist, select font fail.");
            } else if(ret == SINGLE_OVER_SIZE) {
                throw new PrintException(SINGLE_OVER_SIZE,
                        "The font specified by SingleCodeFont is over the 48*48, select font fail.");
            } else if(ret == MUTI_OVER_SIZE) {
                throw new PrintException(MUTI_OVER_SIZE,
                        "The font specified by MultiCodeFont is over the 48*48, select font fail.");
            } else {
                throw new PrintException((byte) ret);
            }
        }
    }

    /**
     * The name is taken from the multi-code font when both fonts are given, because it is assigned
     * last. When both are null, an empty name and two null arrays are passed on, which selects the
     * array path.
     */
    public void prnSelectFont(ST_FONT singleCodeFont, ST_FONT mutiCodeFont) throws PrintException {
        String fontName = "";
        int[] singleCodeFontArray = null;
        int[] mutiCodeFontArray = null;

        if (singleCodeFont != null) {
            singleCodeFontArray = singleCodeFont.toIntArray();
            fontName = singleCodeFont.name;
        }

        if (mutiCodeFont != null) {
            mutiCodeFontArray = mutiCodeFont.toIntArray();
            fontName = mutiCodeFont.name;
        }

        if (PaxUtil.isMultiLockSupport()) {
            prnSelectFontEx(singleCodeFontArray, mutiCodeFontArray, fontName);
        } else {
            synchronized (mRpcClient.mLock) {
                prnSelectFontEx(singleCodeFontArray, mutiCodeFontArray, fontName);
            }
        }
    }

    private void prnAttrSetEx(int attr) {
        MonPrinter.PrnAttrSet(attr);
    }

    public void prnAttrSet(int attr) {
        if (PaxUtil.isMultiLockSupport()) {
            MonPrinter.PrnAttrSet(attr);
        } else {
            synchronized (mRpcClient.mLock) {
                MonPrinter.PrnAttrSet(attr);
            }
        }
    }

    private void prnDoubleWidthEx(int engWidth, int chnWidth) {
        MonPrinter.PrnDoubleWidth(engWidth, chnWidth);
    }

    /**
     * Only 0 or 1 is accepted for each width. Any other value, for example (2, 0), returns without
     * doing anything or raising an error.
     */
    public void prnDoubleWidth(int engWidth, int chnWidth) {
        if (!((engWidth == 1 || engWidth == 0) && (chnWidth == 1 || chnWidth == 0))) {
            return;
        }

        if (PaxUtil.isMultiLockSupport()) {
            MonPrinter.PrnDoubleWidth(engWidth, chnWidth);
        } else {
            synchronized (mRpcClient.mLock) {
                MonPrinter.PrnDoubleWidth(engWidth, chnWidth);
            }
        }
    }

    private void prnDoubleHeightEx(int engHeight, int chnHeight) {
        MonPrinter.PrnDoubleHeight(engHeight, chnHeight);
    }

    /**
     * Only 0 or 1 is accepted for each height. Any other pair is ignored without an error.
     */
    public void prnDoubleHeight(int engHeight, int chnHeight) {
        if (!((engHeight == 1 || engHeight == 0) && (chnHeight == 1 || chnHeight == 0))) {
            return;
        }

        if (PaxUtil.isMultiLockSupport()) {
            MonPrinter.PrnDoubleHeight(engHeight, chnHeight);
        } else {
            synchronized (mRpcClient.mLock) {
                MonPrinter.PrnDoubleHeight(engHeight, chnHeight);
            }
        }
    }

    private int prnGetTemperatureEx() {
        return MonPrinter.PrnGetTemperature();
    }

    /**
     * Returns the native temperature reading without checking it.
     */
    public int prnGetTemperature() {
        int ret;

        if (PaxUtil.isMultiLockSupport()) {
            ret = prnGetTemperatureEx();
        } else {
            synchronized (mRpcClient.mLock) {
                ret = prnGetTemperatureEx();
            }
        }

        return ret;
    }

    /**
     * An unknown codeType becomes code 97, and a nonzero print result is thrown as its own code.
     */
    private void prnStrEx(String str, String codeType) throws PrintException {
        byte ret = 0;

        try {
            ret = MonPrinter.PrnStr(str, codeType);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new PrintException(PrintException.ERROR_UNSUPPORTED_ENCODING);
        }

        if (ret != RET_OK) {
            throw new PrintException(ret);
        }
    }

    /**
     * A null str is rejected with code 98. A null codeType defaults to GB2312. The caller's choice
     * is replaced by UTF-8 when firmware reports UTF-8 font support, or on an A920C without
     * firmware info.
     */
    public void prnStr(String str, String codeType) throws PrintException {
        if (str == null) {
            throw new PrintException((byte) 98, "String cannot be null.");
        }

        if (codeType == null) {
            codeType = "GB2312";
        }

        DEVICE_INFO deviceInfo = DevUtils.getDeviceInfo();

        if (deviceInfo.isFWSupport == 0x01) {
            if (deviceInfo.isPrinterUtf8FontSupport == 0x01) {
                codeType = "UTF-8";
            }
        } else if (PaxUtil.isA920C()) {
            codeType = "UTF-8";
        }

        if (PaxUtil.isMultiLockSupport()) {
            prnStrEx(str, codeType);
        } else {
            synchronized (mRpcClient.mLock) {
                prnStrEx(str, codeType);
            }
        }
    }

    /**
     * The 72-byte buffer is filled by PrnGetFontDot and returned as it is. No status is read from
     * the call.
     */
    private byte[] prnGetFontDotEx(int attr, String str) throws PrintException, UnsupportedEncodingException {
        byte[] buff = new byte[72];

        MonPrinter.PrnGetFontDot(attr, str, buff);
        return buff;
    }

    /**
     * A null str is rejected with code 98 before the lock is taken.
     */
    public byte[] prnGetFontDot(int attr, String str) throws PrintException, UnsupportedEncodingException {
        byte[] ret;
        if (str == null) {
            throw new PrintException((byte) 98, "String cannot be null.");
        }

        if (PaxUtil.isMultiLockSupport()) {
            ret = prnGetFontDotEx(attr, str);
        } else {
            synchronized (mRpcClient.mLock) {
                ret = prnGetFontDotEx(attr, str);
            }
        }

        return ret;
    }

    private int prnGetCutModeEx() throws PrintException {
        int mode;

        try {
            mode = MonPrinter.PrnGetCutMode();
        } catch (UnsatisfiedLinkError e) {
            throw new PrintException((byte) 100);
        }

        return mode;
    }

    /**
     * A nonzero native result is thrown as its own code. A missing native library becomes code
     * 100.
     */
    public void prnPresetCutPaper(int mode) throws PrintException {
        if (PaxUtil.isMultiLockSupport()) {
            prnPresetCutPaperEx(mode);
        } else {
            synchronized (mRpcClient.mLock) {
                prnPresetCutPaperEx(mode);
            }
        }
    }

    private void prnPresetCutPaperEx(int mode) throws PrintException {
        try {
            int ret = 0;

            ret = MonPrinter.PrnPresetCutPaper(mode);
            if (ret != RET_OK) {
                throw new PrintException((byte) ret);
            }

        } catch (UnsatisfiedLinkError e) {
            throw new PrintException((byte) 100);
        }
    }

    /**
     * Returns the native cut mode. A missing native library becomes code 100.
     */
    public int prnGetCutMode() throws PrintException {
        int ret;

        if (PaxUtil.isMultiLockSupport()) {
            ret = prnGetCutModeEx();
        } else {
            synchronized (mRpcClient.mLock) {
                ret = prnGetCutModeEx();
            }
        }

        return ret;
    }

    /**
     * Reaching the return means ret was 0, since any other value was thrown.
     */
    private int prnCutPaperEx(int mode) throws PrintException {
        try {
            int ret = 0;

            ret = MonPrinter.PrnCutPaper(mode);
            if (ret != RET_OK) {
                throw new PrintException((byte) ret);
            }
            return ret;
        } catch (UnsatisfiedLinkError e) {
            throw new PrintException((byte) 100);
        }
    }

    /**
     * Returns 0 whenever it returns normally; failures arrive as PrintException.
     */
    public int prnCutPaper(int mode) throws PrintException {
        int ret;

        if (PaxUtil.isMultiLockSupport()) {
            ret = prnCutPaperEx(mode);
        } else {
            synchronized (mRpcClient.mLock) {
                ret = prnCutPaperEx(mode);
            }
        }

        return ret;
    }

    private void prnCloseEx() throws PrintException {

        try {
            MonPrinter.PrnClose();
        } catch (UnsatisfiedLinkError e1) {
            throw new PrintException((byte) 100);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            throw PrintException.getPrintException(e.getMessage());

        }
    }

    /**
     * Link and IO failures from PrnClose are mapped like the other calls.
     */
    public void prnClose() throws PrintException {
        if (PaxUtil.isMultiLockSupport()) {
            prnCloseEx();
        } else {
            synchronized (mRpcClient.mLock) {
                prnCloseEx();
            }
        }
    }

    private int cashDrawerOpenEx() throws PrintException {
        int ret = 0;

        try {
            ret = MonPrinter.CashDrawerOpen();
        } catch (UnsatisfiedLinkError e) {
            throw new PrintException((byte) 100);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            throw PrintException.getPrintException(e.getMessage());
        }

        return ret;
    }

    /**
     * Returns the native result without checking it. Only link and IO failures become exceptions.
     */
    @Deprecated
    public int cashDrawerOpen() throws PrintException {
        int ret;

        if (PaxUtil.isMultiLockSupport()) {
            ret = cashDrawerOpenEx();
        } else {
            synchronized (mRpcClient.mLock) {
                ret = cashDrawerOpenEx();
            }
        }

        return ret;
    }

    private int cashDrawerStatusEx() throws PrintException {
        int ret;
        try {
            ret = MonPrinter.CashDrawerStatus();
        } catch (UnsatisfiedLinkError e) {
            throw new PrintException((byte) 100);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            throw PrintException.getPrintException(e.getMessage());
        }

        return ret;
    }

    /**
     * Returns the raw drawer status. Only link and IO failures are raised as exceptions.
     */
    @Deprecated
    public int cashDrawerStatus() throws PrintException {
        int ret;
        if (PaxUtil.isMultiLockSupport()) {
            ret = cashDrawerStatusEx();
        } else {
            synchronized (mRpcClient.mLock) {
                ret = cashDrawerStatusEx();
            }
        }

        return ret;
    }
}

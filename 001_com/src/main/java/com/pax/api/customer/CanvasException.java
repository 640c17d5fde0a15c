/*
 * Exception type for the canvas printing calls, carrying a one-byte exceptionCode next to its
 * message. Codes come from the constants here plus the bare values 98, 99 and 100, and
 * searchMessage turns a code into fixed English text. The byte constructor derives the message
 * from the code, the two-argument one takes the caller's text, and the String one leaves the code
 * at 99. getCanvasException rebuilds both code and text from the text of a lower-level exception.
 */
package com.pax.api.customer;

import com.pax.api.BaseException;

/**
 * <p>Canvas功能实现过程的异常类
 */

public class CanvasException extends BaseException {

    /**
     * 设备忙
     */
    public static final byte DEVICE_BUSY = 0x01;

    /**
     * Out_of_paper
     */
    public static final byte OUT_OF_PAPER = 0x02;

    /**
     * print data packet error
     */
    public static final byte DATA_PACKET_ERROR = 0x03;

    /**
     * Canvas is open or Device problems
     */
    public static final byte CANVAS_PROBLEMS = 0x04;

    public static final byte PRINTER_OVER_HEATING = 0x08;

    public static final byte LOW_VOLTAGE = 0x09;

    /**
     * Font not exist
     */
    public static final byte FONT_NOT_EXIST = 0x10;

    /**
     * Font format error
     */
    public static final byte FONT_FORMAT_ERR = 0x15;

    /**
     * Values above 0x7F are cast, so they are held as negative bytes: 0xF0 is stored as -16 and
     * matches only another byte cast the same way.
     */
    public static final byte DRAW_UNFINISHED = (byte) 0xF0;

    // Lack of font 字库加载失败
    public static final byte LACK_OF_FONT = (byte) 0xFC;

    //Data package is too long 用户输入数据过长
    public static final byte PACKAGE_TOO_LONG = (byte) 0xFE;

    public static final byte NOT_OPEN = (byte) 0xA0;

    // Unsupported encoding
    public static final byte ERROR_UNSUPPORTED_ENCODING = (byte) 0x61;

    private static final long serialVersionUID = 1L;

    /**
     * 99 is kept when the String constructor supplies no code, and searchMessage reads 99 as an
     * RPC I/O error.
     */
    public byte exceptionCode = 99;

    public CanvasException(byte code) {
        super(searchMessage(code));
        exceptionCode = code;
    }

    public CanvasException(byte code, String msg) {
        super(msg);
        exceptionCode = code;
    }

    public CanvasException(String msg) {
        super(msg);
    }

    /**
     * Maps the text to a code through the String overload of searchMessage and narrows it to a
     * byte. It then replaces the text with the standard message for that code, so the original
     * wording is not kept.
     */
    protected static CanvasException getCanvasException(String msg) {
        byte code = (byte) searchMessage(msg);
        String errMsg = searchMessage(code);
        CanvasException e = new CanvasException(errMsg);
        e.exceptionCode = code;
        return e;
    }

    private static String searchMessage(byte code) {

        // Codes with no case below keep their signed decimal text; for example, (byte) 0xF1 yields
        // "-15".
        String msg = "" + code;

        switch (code) {
            case DEVICE_BUSY:
                msg = "Device busy";
                break;
            case OUT_OF_PAPER:
                msg = "Out of paper";
                break;
            case DATA_PACKET_ERROR:
                msg = "The format of print data packet error";
                break;
            case CANVAS_PROBLEMS:
                msg = "Canvas is already open rr Device problems ";
                break;
            case PRINTER_OVER_HEATING:
                msg = "Printer over heating";
                break;
            case FONT_NOT_EXIST:
                msg = "Font is not exist";
                break;
            case FONT_FORMAT_ERR:
                msg = "Font name format error";
                break;
            case DRAW_UNFINISHED:
                msg = "Draw unfinished";
                break;
            case LACK_OF_FONT:
                msg = "Lack of font";
                break;
            case PACKAGE_TOO_LONG:
                msg = "Data package is too long.";
                break;
            case NOT_OPEN:
                msg = "Canvas has not open";
                break;
            case ERROR_UNSUPPORTED_ENCODING:
                msg = "Unsupported encoding";
                break;
            // 98, 99 and 100 have no named constants; callers such as CanvasHelper pass these same
            // values as plain numbers.
            case 99:
                msg = "RPC I/O error";
                break;
            case 98:
                msg = "parameter cannot be null";
                break;
            case 100:
                msg = "Not Support for this device";
                break;
            default:
                break;
        }

        return msg;
    }

}

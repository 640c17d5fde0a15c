/*
 * Exception for printer operations that carries a byte error code and a message chosen from that
 * code. The byte constructor and getPrintException both take their text from the private
 * code-to-message table, while the String constructor keeps the default code 99.
 */
package com.pax.api;

public class PrintException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Printer is busy.
     */
    public static final byte    PRINTER_BUSY          = 1;

    /**
     * Paper out.
     */
    public static final byte    OUT_OF_PAPER          = 2;

    /**
     * Print data packet format error
     */
    public static final byte    DATA_PACKET_ERROR     = 3;

    /**
     * Printer is already open or printer problems.
     */
    public static final byte    PRINTER_PROBLEMS      = 4;

    /**
     * Printer is overheating.
     */
    public static final byte    PRINTER_OVER_HEATING  = 8;

    /**
     * Low Voltage.
     */
    public static final byte    LOW_VOLTAGE           = 9;

    /**
     * Font file is not exist.
     */
    public static final byte    FONT_NOT_EXIST        = 16;

    /**
     * Font format error.
     */
    public static final byte    FONT_FORMAT_ERR       = 21;

    /**
     * Data package is too long.
     */
    public static final byte    PACKAGE_TOO_LONG      = -2;

    /**
     * Lack of font library.
     */
    public static final byte    LACK_OF_FONT          = -4;

    /**
     * The print process is not finished.
     */
    public static final byte    PRINT_UNFINISHED      = -16;

    /**
     * Unsupported encoding
     */
    public static final byte    ERROR_UNSUPPORTED_ENCODING = 97;

    /**
     * Public and mutable; set by every constructor except the String one, which leaves it at 99.
     */
    public byte                 exceptionCode         = 99;

    public PrintException(byte bErrCode) {
        super(PrintException.searchMessage(bErrCode));
        this.exceptionCode = bErrCode;
    }

    public PrintException(byte bErrCode, String strMessage) {
        super(strMessage);
        this.exceptionCode = bErrCode;
    }

    public PrintException(String strMessage) {
        super(strMessage);
    }

    /**
     * Turns a message back into a code with BaseException.searchMessage, casts it to byte, then
     * replaces the message with this class's text for that code.
     */
    protected static PrintException getPrintException(String strMessage) {
        byte bErrCode = (byte) BaseException.searchMessage(strMessage);
        strMessage = PrintException.searchMessage(bErrCode);
        PrintException ex = new PrintException(strMessage);
        ex.exceptionCode = bErrCode;
        return ex;
    }

    private static String searchMessage(byte bErrCode) {
        // Codes with no case here keep their decimal text, so code 5 gives the message "5".
        String strMessage = "" + bErrCode;
        switch (bErrCode) {
        case PRINT_UNFINISHED:
            strMessage = "Print unfinished";
            break;
        case LACK_OF_FONT:
            strMessage = "Lack of font";
            break;
        case PACKAGE_TOO_LONG:
            strMessage = "Data package is too long.";
            break;
        // 98, 99 and 100 have no named constant here but still get fixed texts.
        case 99:
            strMessage = "RPC I/O error";
            break;
        case ERROR_UNSUPPORTED_ENCODING:
            strMessage = "Unsupported encoding";
            break;
        case 100:
            strMessage = "Not Support for this device";
            break;
        case 98:
            strMessage = "parameter cannot be null, or parameter invalid";
            break;
        case PRINTER_BUSY:
            strMessage = "Printer busy";
            break;
        case OUT_OF_PAPER:
            strMessage = "Out of paper";
            break;
        case DATA_PACKET_ERROR:
            strMessage = "The format of print data packet error";
            break;
        case PRINTER_PROBLEMS:
            strMessage = "Printer is already open OR Printer problems ";
            break;
        case PRINTER_OVER_HEATING:
            strMessage = "Printer over heating";
            break;
        case LOW_VOLTAGE:
            strMessage = "Low voltage";
            break;
        case FONT_NOT_EXIST:
            strMessage = "Font is not exist";
            break;
        case FONT_FORMAT_ERR:
            strMessage = "Font name format error";
            break;
        default:
            break;
        }
        return strMessage;
    }
}

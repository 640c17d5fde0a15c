package com.pax.dal.exceptions;

/**
 * Error of the printer; code and message come from the EPrintDevException constant.
 */
public class PrinterDevException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;

    public PrinterDevException(EPrintDevException error) {
        super(error.getErrCode() + ": " + error.getErrMsg());
        this.errCode = error.getErrCode();
    }

    public int getErrCode() {
        return errCode;
    }
}

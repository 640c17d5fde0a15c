package com.pax.dal.exceptions;

/**
 * Error of the printer; code and message come from the EPrintDevException constant.
 */
public class PrinterDevException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;
    private final String errMsg;

    public PrinterDevException(EPrintDevException error) {
        super(error.getErrCode() + ": " + error.getErrMsg());
        this.errCode = error.getErrCode();
        this.errMsg = error.getErrMsg();
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}

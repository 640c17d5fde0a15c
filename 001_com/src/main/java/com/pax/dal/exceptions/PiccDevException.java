package com.pax.dal.exceptions;

/**
 * Error of the contactless card (PICC) reader; code and message come from the EPiccDevException
 * constant.
 */
public class PiccDevException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;
    private final String errMsg;

    public PiccDevException(EPiccDevException error) {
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

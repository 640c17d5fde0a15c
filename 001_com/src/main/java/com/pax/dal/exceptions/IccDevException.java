package com.pax.dal.exceptions;

/**
 * Error of the contact card (ICC) reader; code and message come from the EIccDevException constant.
 */
public class IccDevException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;
    private final String errMsg;

    public IccDevException(EIccDevException error) {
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

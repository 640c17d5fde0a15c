package com.pax.dal.exceptions;

/**
 * Error of the public key (PUK) store; code and message come from the EPukDevException constant.
 */
public class PukDevException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;
    private final String errMsg;

    public PukDevException(EPukDevException error) {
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

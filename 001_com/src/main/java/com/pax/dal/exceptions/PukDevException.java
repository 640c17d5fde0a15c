package com.pax.dal.exceptions;

/**
 * Error of the public key (PUK) store; code and message come from the EPukDevException constant.
 */
public class PukDevException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;

    public PukDevException(EPukDevException error) {
        super(error.getErrCode() + ": " + error.getErrMsg());
        this.errCode = error.getErrCode();
    }

    public int getErrCode() {
        return errCode;
    }
}

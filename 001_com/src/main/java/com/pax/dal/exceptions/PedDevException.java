package com.pax.dal.exceptions;

/**
 * Error of the PIN entry device (PED); code and message come from the EPedDevException constant.
 */
public class PedDevException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;
    private final String errMsg;

    public PedDevException(EPedDevException error) {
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

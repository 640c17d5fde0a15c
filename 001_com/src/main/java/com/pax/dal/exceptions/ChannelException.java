package com.pax.dal.exceptions;

/**
 * Error of the communication channel; code and message come from the EChannelException constant.
 */
public class ChannelException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;
    private final String errMsg;

    public ChannelException(EChannelException error) {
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

package com.pax.dal.exceptions;

/**
 * Error of the communication channel; code and message come from the EChannelException constant.
 */
public class ChannelException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChannelException(EChannelException error) {
        super(error.getErrCode() + ": " + error.getErrMsg());
    }
}

package com.pax.dal.exceptions;

/**
 * Error of the communication link; code and message come from the ECommException constant.
 */
public class CommException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommException(ECommException error) {
        super(error.getErrCode() + ": " + error.getErrMsg());
    }
}

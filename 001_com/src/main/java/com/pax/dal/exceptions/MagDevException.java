package com.pax.dal.exceptions;

/**
 * Error of the magnetic stripe reader; code and message come from the EMagDevException constant.
 */
public class MagDevException extends Exception {

    private static final long serialVersionUID = 1L;

    public MagDevException(EMagDevException error) {
        super(error.getErrCode() + ": " + error.getErrMsg());
    }
}

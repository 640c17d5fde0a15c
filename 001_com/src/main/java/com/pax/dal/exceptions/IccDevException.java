package com.pax.dal.exceptions;

/**
 * Error of the contact card (ICC) reader; code and message come from the EIccDevException constant.
 */
public class IccDevException extends Exception {

    private static final long serialVersionUID = 1L;

    public IccDevException(EIccDevException error) {
        super(error.getErrCode() + ": " + error.getErrMsg());
    }
}

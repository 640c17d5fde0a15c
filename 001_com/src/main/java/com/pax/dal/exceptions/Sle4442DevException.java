package com.pax.dal.exceptions;

/**
 * Error of the SLE4442 memory card; code and message come from the Esle4442DevException constant.
 */
public class Sle4442DevException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;
    private final String errMsg;

    public Sle4442DevException(Esle4442DevException error) {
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

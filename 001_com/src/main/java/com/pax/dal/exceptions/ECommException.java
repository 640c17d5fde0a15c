/*
 * Lists link errors with codes 1 to 5, one per stage from connect to receive plus cancel.
 * CommException copies code and message and joins them, so COMM_ERR_SEND becomes "3: Send failed".
 */
package com.pax.dal.exceptions;

/**
 * Errors of the communication link, each with its code and message.
 */
public enum ECommException {
    COMM_ERR_CONNECT(1, "Connect failed"),
    COMM_ERR_DISCONNECT(2, "Disconnect failed"),
    COMM_ERR_SEND(3, "Send failed"),
    COMM_ERR_RECV(4, "Receive failed"),
    COMM_ERR_CANCEL(5, "Cancelled");

    private final int errCode;
    private final String errMsg;

    ECommException(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}

/*
 * Lists channel errors as code and message pairs. ChannelException copies both and builds its
 * message as code, colon, message, such as "3: Ethernet link is down".
 */
package com.pax.dal.exceptions;

/**
 * Errors of the communication channel, each with its code and message.
 */
public enum EChannelException {
    CHANNEL_ERR_ENABLE(1, "Channel enable failed"),
    CHANNEL_ERR_DISABLE(2, "Channel disable failed"),
    CHANNEL_ERR_ETH_LINK(3, "Ethernet link is down");

    private final int errCode;
    private final String errMsg;

    EChannelException(int errCode, String errMsg) {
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

package com.pax.dal.exceptions;

/**
 * Errors of the contact card (ICC) reader, each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum EIccDevException {
    ICC_ERR_NOT_CALL(-1, "Init not called"),
    ICC_ERR_TIMEOUT(1, "Timeout"),
    ICC_ERR_PULLOUT_CARD(2, "Card ejected"),
    ICC_ERR_PARITY(3, "Parity error"),
    ICC_ERR_CHANNEL(4, "Error channel"),
    ICC_ERR_DATA_LEN(5, "Error data length"),
    ICC_ERR_PROTOCOL(6, "Unsupported protocol"),
    ICC_ERR_NO_RESET(7, "Not power on"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "Device invalid argument"),
    DEVICES_ERR_CONNECT(99, "Device connect error"),
    DEVICES_ERR_NO_SUPPORT(100, "Device not support"),
    DEVICES_ERR_NO_PERMISSION(101, "Device permission error"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error");

    private final int errCode;
    private final String errMsg;

    EIccDevException(int errCode, String errMsg) {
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

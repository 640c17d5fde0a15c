package com.pax.dal.exceptions;

/**
 * Errors of the magnetic stripe reader, each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum EMagDevException {
    DEVICES_ERR_INVALID_ARGUMENT(98, "Device invalid argument"),
    DEVICES_ERR_CONNECT(99, "Device connect error"),
    DEVICES_ERR_NO_SUPPORT(100, "Device not support"),
    DEVICES_ERR_NO_PERMISSION(101, "Device permission error"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error");

    private final int errCode;
    private final String errMsg;

    EMagDevException(int errCode, String errMsg) {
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

package com.pax.dal.exceptions;

/**
 * Errors of the public key (PUK) store, each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum EPukDevException {
    PUK_ERR_RET_PARAM(-1, "invalid parameter"),
    PUK_ERR_RET_NULL(-2, "check digital Sign null"),
    PUK_ERR_RET_SIG(-3, "check digital Sign error"),
    PUK_ERR_RET_WRITE(-4, "flash write error"),
    PUK_ERR_RET_LEVEL(-5, "key level error"),
    PUK_ERR_RET_NO_SUPPORT(-6, "no support"),
    PUK_ERR_RET_SIG_EXPIRATION(-7, "Sig has expired"),
    PUK_ERR_RET_PUK1_EXPIRATION(-8, "PUK1 has expired"),
    PUK_ERR_RET_PUK2_EXPIRATION(-9, "PUK2 has expired"),
    PUK_ERR_RET_PUK3_EXPIRATION(-10, "PUK3 has expired"),
    PUK_ERR_RET_SIG_TYPE(-11, "Sign type is invalid"),
    DEVICES_ERR_CONNECT(99, "Device connect error"),
    DEVICES_ERR_NO_SUPPORT(100, "Device not support"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error");

    private final int errCode;
    private final String errMsg;

    EPukDevException(int errCode, String errMsg) {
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

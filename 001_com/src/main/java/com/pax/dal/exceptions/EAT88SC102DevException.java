package com.pax.dal.exceptions;

/**
 * Errors of the AT88SC102 memory card, each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum EAT88SC102DevException {
    AT88SC102_CARD_NOEXIST(-1, "card no exist"),
    AT88SC102_NO_POWER(-2, "no power"),
    AT88SC102_ADDR_ERR(-3, "address error"),
    AT88SC102_PGM_ERR(-4, "programming error"),
    AT88SC102_LEN_ERR(-5, "length error"),
    AT88SC102_SCV_ERR(-6, "security code verification mistake"),
    AT88SC102_EZ1V_ERR(-7, "zone 1 verification mistake"),
    AT88SC102_EZ2V_ERR(-8, "zone 2 verification mistake"),
    AT88SC102_NO_ALLOW(-9, "not allowed"),
    ERR_INVALID_ARGUMENT(98, "device invalid argument"),
    CONN_ERROR(99, "device connect error"),
    NO_SUPPORT_ERROR(100, "device not support"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error");

    private final int errCode;
    private final String errMsg;

    EAT88SC102DevException(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
}

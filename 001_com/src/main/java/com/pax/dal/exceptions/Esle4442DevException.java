package com.pax.dal.exceptions;

/**
 * Errors of the SLE4442 memory card, each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum Esle4442DevException {
    SLE4442_NOT_OPEN(-1, "not open"),
    SLE4442_SLOT_ERR(-2, "slot error"),
    SLE4442_CARD_NOEXIST(-3, "no card"),
    SLE4442_CARD_NOT_RESET(-4, "didn't reset"),
    SLE4442_SIZE_EXCEED(-5, "size exceed"),
    SLE4442_ATR_ERR(-10, "atr mistake, failure to reset"),
    SLE4442_VER_SC_ERR(-11, "security card mistake"),
    SLE4442_RdWr_ERR(-12, "reading or writing card mistake"),
    SLE4442_CARD_LOCK(-13, "card has already been locked."),
    SLE4442_UP_SC_ERR(-14, "security card update mistake"),
    ERR_INVALID_ARGUMENT(98, "Device invalid argument"),
    CONN_ERROR(99, "Device connect error"),
    NO_SUPPORT_ERROR(100, "Device not support"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error"),
    ERROR_DISABLED(102, "Module is disabled");

    private final int errCode;
    private final String errMsg;

    Esle4442DevException(int errCode, String errMsg) {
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

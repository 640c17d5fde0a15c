package com.pax.dal.exceptions;

/**
 * Errors of the SLE4428 memory card, each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum ESle4428DevException {
    SLE4428_CARD_TYPE_ERR(1, "card type error"),
    SLE4428_CARD_LOCKED_ERR(2, "card locked"),
    SLE4428_VCC_ERR(3, "set voltage error"),
    SLE4428_CARD_OUT_ERR(4, "card out error"),
    SLE4428_PSC_ERR(5, "send password error"),
    SLE4428_RDWR_ERR(6, "read and write data error"),
    SLE4428_ADDR_RDWR_ERR(7, "address of read and write data error"),
    SLE4428_LEN_RDWR_ERR(8, "length of read and write data error"),
    SLE4428_SLOT_ERR(10, "slot error;"),
    ERR_INVALID_ARGUMENT(98, "device invalid argument"),
    CONN_ERROR(99, "device connect error"),
    NO_SUPPORT_ERROR(100, "device not support"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error");

    private final int errCode;
    private final String errMsg;

    ESle4428DevException(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
}

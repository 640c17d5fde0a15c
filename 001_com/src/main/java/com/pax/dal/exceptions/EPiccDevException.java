/*
 * Maps contactless reader error codes to messages. PiccDevException copies both and forms text
 * such as "23: Communication error;", keeping the trailing semicolon of some messages.
 */
package com.pax.dal.exceptions;

/**
 * Errors of the contactless card (PICC) reader, each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum EPiccDevException {
    /**
     * Reader codes are -1, 1 to 4, 6 and 19 to 28; 5 and 7 to 18 have no constant.
     */
    PICC_ERR_NOT_CALL(-1, "Reset not called"),
    PICC_ERR_PARA(1, "Invalid parameter"),
    PICC_ERR_NOT_OPEN(2, "Contactless module not yet open"),
    PICC_ERR_NOT_SEARCH_CARD(3, "Contactless device, no card"),
    PICC_ERR_CARD_TOO_MANY(4, "Multiple cards in the field"),
    /**
     * PICC_ERR_PROTOCOL1 (6) and PICC_ERR_PROTOCOL2 (22) share one message, so only the code tells
     * them apart.
     */
    PICC_ERR_PROTOCOL1(6, "Protocol error"),
    PICC_ERR_NO_ACTIVATION(19, "Card not activated"),
    PICC_ERR_MUTI_CARD(20, "Multiple cards"),
    PICC_ERR_TIMEOUT(21, "Timeout"),
    PICC_ERR_PROTOCOL2(22, "Protocol error"),
    /**
     * ExternalPiccImpl throws this code for any exchange failure and for a status reply under two
     * bytes.
     */
    PICC_ERR_IO(23, "Communication error;"),
    PICC_ERR_M1_VERIFY(24, "M1 card bad authentication;"),
    PICC_ERR_FAN_VERIFY(25, "Verification error;"),
    PICC_ERR_DATA_BLOCK(26, "M1 card invalid block number;"),
    PICC_ERR_CARD_SENSE(27, "M1 card no induction;"),
    PICC_ERR_CARD_STATUS(28, "M1 Card read status;"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "Device invalid argument"),
    DEVICES_ERR_CONNECT(99, "Device connect error"),
    DEVICES_ERR_NO_SUPPORT(100, "Device not support"),
    DEVICES_ERR_NO_PERMISSION(101, "Device permission error"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error"),
    /**
     * ExternalPiccImpl throws this when the PICC module is disabled.
     */
    ERROR_DISABLED(102, "Module is disabled");

    private final int errCode;
    private final String errMsg;

    EPiccDevException(int errCode, String errMsg) {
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

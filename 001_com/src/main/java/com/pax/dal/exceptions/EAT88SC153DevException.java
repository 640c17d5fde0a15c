package com.pax.dal.exceptions;

/**
 * Errors of the AT88SC153 memory card, each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum EAT88SC153DevException {
    AT88SC153_WR_NACK(-1, "error writing address, change card"),
    AT88SC153_RESET_ERROR(-2, "reset error"),
    AT88SC153_CARD_NOEXIST(-3, "no card"),
    AT88SC153_CHANNEL_EEROR(-4, "channel error"),
    AT88SC153_ADDR_ROLL_ERR(-5, "address out bound"),
    AT88SC153_SC_INDEX_ERR(-6, "index error"),
    AT88SC153_POLL_ANSWER_ERR(-7, "poll answer error"),
    AT88SC153_CARD_NOACTIVED(-8, "card didn't activate"),
    AT88SC153_VER_SC_ERR(-9, "check security card mistake"),
    AT88SC153_ANTHEN_ERR(-10, "check authentication mistake"),
    AT88SC153_ZONE_NUM_ERR(-11, "zone number error"),
    ERR_INVALID_ARGUMENT(98, "device invalid argument"),
    CONN_ERROR(99, "device connect error"),
    NOT_SUPPORT_ERROR(100, "device not support"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error");

    private final int errCode;
    private final String errMsg;

    EAT88SC153DevException(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
}

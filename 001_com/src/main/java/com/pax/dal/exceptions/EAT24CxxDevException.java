package com.pax.dal.exceptions;

/**
 * Errors of the AT24Cxx memory card, each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum EAT24CxxDevException {
    AT24Cxx_NO_CARD_ERROR(1, "no card"),
    AT24Cxx_DEVICE_OCCUPY(2, "device occupied"),
    AT24Cxx_RESET_ERROR(3, "reset error"),
    AT24Cxx_PARA_NUM_ERR(4, "parameter error (length)"),
    AT24Cxx_PARA_ADDR_ERR(5, "parameter error (address)"),
    AT24Cxx_DEVICE_CLOSE(7, "device closed"),
    AT24Cxx_DEVICE_NOVALID(8, "device is invalid"),
    AT24Cxx_TWI_WB_ERR(9, "communication error"),
    AT24Cxx_CTYPE_ERR(10, "IC card type invalid"),
    AT24Cxx_DEVADDR_ERR(11, "device address invalid"),
    AT24Cxx_CHIP_WTIMEOUT(12, "write chip timeout"),
    ERR_INVALID_ARGUMENT(98, "invalid argument"),
    CONN_ERROR(99, "connection error"),
    NOT_SUPPORT_ERROR(100, "not supported"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error");

    private final int errCode;
    private final String errMsg;

    EAT24CxxDevException(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
}

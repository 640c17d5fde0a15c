package com.pax.dal.exceptions;

/**
 * Errors of the printer, each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum EPrintDevException {
    PRINTER_ERR_BUSY(1, "Printer busy"),
    PRINTER_ERR_OUT_OF_PAPER(2, "Printer out of paper"),
    PRINTER_ERR_DATA_PACKET_ERROR(3, "Data packet error"),
    PRINTER_ERR_PRINTER_PROBLEMS(4, "Printer problems"),
    PRINTER_ERR_PRINTER_OVER_HEATING(8, "Printer overheating"),
    PRINTER_ERR_VOLTAGE_TOO_LOW(9, "Voltage is too low"),
    PRINTER_ERR_TOO_LONG(-2, "Print data too long"),
    PRINTER_ERR_LACK_OF_FONT(-4, "Lack of font"),
    PRINTER_ERR_PRINT_UNFINISHED(-16, "Print unfinished"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "Device invalid argument"),
    DEVICES_ERR_CONNECT(99, "Device connect error"),
    DEVICES_ERR_NO_SUPPORT(100, "Device not support"),
    DEVICES_ERR_NO_PERMISSION(101, "Device permission error"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error");

    private final int errCode;
    private final String errMsg;

    EPrintDevException(int errCode, String errMsg) {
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

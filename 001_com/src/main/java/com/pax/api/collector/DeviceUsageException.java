package com.pax.api.collector;

/**
 * Error of the device usage counters. Code 1: the counter service is not available; 100: not
 * supported on this device. Its message comes from searchMessage unless given explicitly.
 */
public class DeviceUsageException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stays at 99 when the exception is built from a message alone.
     */
    public byte exceptionCode = 99;

    public DeviceUsageException(byte code) {
        super(searchMessage(code));
        this.exceptionCode = code;
    }

    public DeviceUsageException(String message) {
        super(message);
    }

    private static String searchMessage(byte code) {
        String message = "" + code;
        switch (code) {
        case 1:
            message = "Service not available";
            break;
        case 99:
            message = "RPC I/O error";
            break;
        case 100:
            message = "Not Support for this device";
            break;
        default:
            break;
        }
        return message;
    }
}

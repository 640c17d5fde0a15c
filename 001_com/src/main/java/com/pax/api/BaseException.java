package com.pax.api;

/**
 * Base of the com.pax.api exceptions. The device layer reports failures as text (an IOException
 * message); searchMessage maps such a text back to a code, isNoSupportMessage tells whether it
 * says the call is not supported on this device.
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaseException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * True for the "Not Support for this device" text (any case) that the device layer and the
     * exceptions of this package use for code 100.
     */
    public static boolean isNoSupportMessage(String message) {
        return message != null && message.toLowerCase().contains("not support");
    }

    /**
     * A message that is a decimal number gives that number (unknown codes are reported as their
     * decimal text). Otherwise 100 for the not-supported text, 98 for a parameter error, and 99
     * (RPC I/O error) for anything else, null included.
     */
    public static int searchMessage(String message) {
        if (message == null) {
            return 99;
        }
        String text = message.trim();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // not a code in decimal text
        }
        if (isNoSupportMessage(text)) {
            return 100;
        }
        if (text.toLowerCase().contains("parameter")) {
            return 98;
        }
        return 99;
    }
}

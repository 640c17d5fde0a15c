package com.pax.api;

/**
 * Public key (PUK) error carrying the native result code.
 * Its message comes from searchMessage unless given explicitly.
 */
public class PukException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays at 99 when the exception is built from a message alone.
     */
    public int exceptionCode = 99;

    public PukException(int code) {
        super(searchMessage(code));
        this.exceptionCode = code;
    }

    public PukException(String message) {
        super(message);
    }

    /**
     * Codes 98 to 101 are the shared Java-side codes; any other code yields its decimal text.
     */
    private static String searchMessage(int code) {
        String message = "" + code;
        switch (code) {
        case 98:
            message = "parameter invalid";
            break;
        case 99:
            message = "RPC I/O error";
            break;
        case 100:
            message = "Not Support for this device";
            break;
        case 101:
            message = "No permission";
            break;
        default:
            break;
        }
        return message;
    }
}

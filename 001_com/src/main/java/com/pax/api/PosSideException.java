package com.pax.api;

/**
 * Error on the terminal side of the device link (the RPC client could not be reached).
 */
public class PosSideException extends BaseException {

    private static final long serialVersionUID = 1L;

    public PosSideException(String message) {
        super(message);
    }
}

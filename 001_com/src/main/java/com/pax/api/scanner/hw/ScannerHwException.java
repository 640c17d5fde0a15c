/*
 * Builds scanner hardware exceptions whose message is always one of a fixed set of texts chosen by
 * a byte code. The byte constructor maps its code directly. The string constructor reduces its
 * text to one of two codes, NO_SUPPORT_ERROR or SERVICE_NOT_AVAILABLE, using
 * BaseException.isNoSupportMessage, and then uses that code's text.
 */
package com.pax.api.scanner.hw;

import com.pax.api.BaseException;

public class ScannerHwException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final byte NO_SUPPORT_ERROR = 0x64;
	public static final byte NO_MODULE_ERROR = -0x02;
	public static final byte SERVICE_NOT_AVAILABLE = 0x01;
	public static final byte ERR_INVALID_ARGUMENT = 0x62;
	public static final byte EXECUTE_ERROR = -0x03;
	public static final byte OUT_OF_TIME = -0x04;
	public static final byte SEND_SIGNAL_ERROR = -0x05;
	public static final byte COMMUNICATION_ERROR = -0x06;

	public byte exceptionCode = NO_SUPPORT_ERROR;

	public ScannerHwException(byte code) {
		super(searchMessage(code));
		exceptionCode = code;
	}

	public ScannerHwException(String detailMessage) {
		// The detail text is not kept as the message; for example, any text that isn't a
		// no-support message becomes "Service not available".
		super(searchMessage(detailMessage));
		if (BaseException.isNoSupportMessage(detailMessage)) {
			exceptionCode = NO_SUPPORT_ERROR;
		} else {
			exceptionCode = SERVICE_NOT_AVAILABLE;
		}
	}

	/**
	 * A code with no case, such as 0 or 5, yields an empty message rather than failing.
	 */
	private static String searchMessage(byte code) {
		String message = "";
		switch (code) {
		case NO_MODULE_ERROR:
			message = "Not Support for this module";
			break;
		case NO_SUPPORT_ERROR:
			message = "Not Support for this device";
			break;
		case EXECUTE_ERROR:
			message = "Execute function failed";
			break;
		case OUT_OF_TIME:
			message = "Decoding timeout";
			break;
		case SEND_SIGNAL_ERROR:
			message = "Decoding trigger signal send failed";
			break;
		case COMMUNICATION_ERROR:
			message = "Decoding port communicate failed";
			break;
		case ERR_INVALID_ARGUMENT:
			message = "Parameter invalid";
			break;
		case SERVICE_NOT_AVAILABLE:
			message = "Service not available";
			break;
		}
		return message;
	}

	private static String searchMessage(String message) {

		byte code = SERVICE_NOT_AVAILABLE;
		if (BaseException.isNoSupportMessage(message))
			code = NO_SUPPORT_ERROR;

		return searchMessage(code);
	}
}

/*
 * Defines the checked exception raised by the E2EE wrapper and maps each numeric result code to a
 * readable message. The int constructor looks the code up in searchMessage and keeps it in
 * exceptionCode, so callers can branch on the code while logs show text. Codes -1001 to -1024 are
 * the native encryption results. Codes 98 and 99 also get messages, and any other code, such as
 * 100, becomes its own decimal string.
 */
package com.pax.api;

public class E2EEException extends BaseException {
	private static final long serialVersionUID = 1L;

	public static final int E2EE_VP_ERR_NULL_ARG = -1001;	// Unexpected null argument
	public static final int E2EE_VP_ERR_INVALID_WORK_MODE = -1002; 		// Invalid work mode of MSR
	public static final int E2EE_VP_ERR_INVALID_BIN_TABLE = -1003;	 	// Invalid BIN exception table
	public static final int E2EE_VP_ERR_INVALID_ENCRYPT_FLAG = -1004; 	// Invalid encryption flag
	public static final int E2EE_VP_ERR_INVALID_KEY_INDEX = -1005;  	// Invalid key index
	public static final int E2EE_VP_ERR_KEY_NOT_EXIST = -1006;			// The Key is not exist
	public static final int E2EE_VP_ERR_INVALID_KEY = -1007;			// Bad FPE key given
	public static final int E2EE_VP_ERR_BUFFER_TOO_SMALL = -1008; 		// Buffer is too small
	public static final int E2EE_VP_ERR_INVALID_DATA_TYPE = -1009;
	public static final int E2EE_VP_ERR_FILE_NOT_EXIST = -1010;			// File not exist
	public static final int E2EE_VP_ERR_FILE_RW_ERROR = -1011;			// Error when reading from or writing into file
	public static final int E2EE_VP_ERR_INVALID_IDENTITY_STRING = -1012;	// Identity string longer than 255 chars
	public static final int E2EE_VP_ERR_INVALID_IDENTITY_DATE = -1013;		// Invalid identity date used
	public static final int E2EE_VP_ERR_INVALID_PARAMS_DATA = -1014;		// Invalid BB params data
	public static final int E2EE_VP_ERR_FILE_AUTHENTICATE_FAIL = -1015;		// File authentication failed
	public static final int E2EE_VP_ERR_INVALID_BIN_EXCEPTIONS = -1016;
	public static final int E2EE_VP_ERR_READ_TRACK_DATA = -1017;		// Error when reading magnetic card
	public static final int E2EE_VP_ERR_PAN_TIME_OUT = -1018;			// Time out when entering PAN
	public static final int E2EE_VP_ERR_PAN_INPUT_CANCEL = -1019;		// User cancels the PAN entry
	public static final int E2EE_VP_ERR_INTERNAL_ERROR = -1020;			// Internal error
	public static final int E2EE_VP_ERR_SHOULD_INIT_CONTEXT	= -1021;	// The context is not initialized
	public static final int E2EE_VP_ERR_INVALID_CARD_DATA = -1022;		// Invalid clear card data

	public static final int E2EE_TA_ERR_INVALID_CARD_DATA_LEN = -1023;	// Invalid clear data length
	public static final int E2EE_TA_ERR_INVALID_PUB_KEY = -1024;		// Invalid X509 public key

	/**
	 * Result code carried by the exception. The message-only constructor leaves it at 99, so such
	 * exceptions report the same code as an RPC I/O failure.
	 */
	public int exceptionCode = 99;

	public E2EEException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Builds the message from the code. For example, new E2EEException(-1005) has the message
	 * "Invalid key index" and exceptionCode -1005.
	 */
	public E2EEException(int code) {
		super(searchMessage(code));
		this.exceptionCode = code;
	}

	/**
	 * Keeps the caller's message exactly as given, without looking it up by code.
	 */
	public E2EEException(int code, String message) {
		super(message);
		this.exceptionCode = code;
	}

	/**
	 * Round trip from text to code and back. The message is first mapped to a code through the
	 * String overload of searchMessage, then the message is rebuilt from that code. The stored
	 * text is therefore the fixed text for the code rather than the text passed in.
	 */
	protected static E2EEException getE2EEException(String message) {
		int code = searchMessage(message);
		String codeMessage = searchMessage(code);
		E2EEException exception = new E2EEException(codeMessage);
		exception.exceptionCode = code;
		return exception;
	}

	private static String searchMessage(int code) {
		// Fallback for codes without a case is the decimal code itself, so 100 yields the message
		// "100".
		String message = ""+code;
		switch (code) {
		case E2EE_VP_ERR_NULL_ARG:
			message = "Unexpected null argument";
			break;
		case E2EE_VP_ERR_INVALID_WORK_MODE:
			message = "Invalid work mode of MSR";
			break;
		case E2EE_VP_ERR_INVALID_BIN_TABLE:
			message = "Invalid BIN exception table";
			break;
		case E2EE_VP_ERR_INVALID_ENCRYPT_FLAG:
			message = "Invalid encryption flag";
			break;
		case E2EE_VP_ERR_INVALID_KEY_INDEX:
			message = "Invalid key index";
			break;
		case E2EE_VP_ERR_KEY_NOT_EXIST:
			message = "The Key is not exist";
			break;
		case E2EE_VP_ERR_INVALID_KEY:
			message = "Bad FPE key given";
			break;
		case E2EE_VP_ERR_BUFFER_TOO_SMALL:
			message = "Buffer is too small";
			break;
		case E2EE_VP_ERR_INVALID_DATA_TYPE:
			// These two codes return their constant's name as the message, since no description is
			// given for them.
			message = "E2EE_VP_ERR_INVALID_DATA_TYPE";
			break;
		case E2EE_VP_ERR_FILE_NOT_EXIST:
			message = "File not exist";
			break;
		case E2EE_VP_ERR_FILE_RW_ERROR:
			message = "Error when reading from or writing into file";
			break;
		case E2EE_VP_ERR_INVALID_IDENTITY_STRING:
			message = "Identity string longer than 255 chars";
			break;
		case E2EE_VP_ERR_INVALID_IDENTITY_DATE:
			message = "Invalid identity date used";
			break;
		case E2EE_VP_ERR_INVALID_PARAMS_DATA:
			message = "Invalid BB params data";
			break;
		case E2EE_VP_ERR_FILE_AUTHENTICATE_FAIL:
			message = "File authentication failed";
			break;
		case E2EE_VP_ERR_INVALID_BIN_EXCEPTIONS:
			message = "E2EE_VP_ERR_INVALID_BIN_EXCEPTIONS";
			break;
		case E2EE_VP_ERR_READ_TRACK_DATA:
			message = "Error when reading magnetic card";
			break;
		case E2EE_VP_ERR_PAN_TIME_OUT:
			message = "Time out when entering PAN";
			break;
		case E2EE_VP_ERR_PAN_INPUT_CANCEL:
			message = "User cancels the PAN entry";
			break;
		case E2EE_VP_ERR_INTERNAL_ERROR:
			message = "Internal error";
			break;
		case E2EE_VP_ERR_SHOULD_INIT_CONTEXT:
			message = "should initialize an E2EE context before encryption";
			break;
		case E2EE_VP_ERR_INVALID_CARD_DATA:
			message = "Invalid clear card data, does not correspond to proper format";
			break;

		case E2EE_TA_ERR_INVALID_CARD_DATA_LEN:
			message = "Invalid clear data length";
			break;
		case E2EE_TA_ERR_INVALID_PUB_KEY:
			message = "Invalid X509 public key";
			break;
		// Positive codes come from the Java side rather than the native layer: E2EEManager uses 98
		// for rejected arguments and 99 as the starting result and for a failed RPC client lookup.
		case 98:
			message = "parameter invalid";
			break;
		case 99:
			message = "RPC I/O error";
			break;
		}
		return message;
	}
}

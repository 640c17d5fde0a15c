package com.pax.api.customer;

import com.pax.api.BaseException;

/**
 * <p>客户的定制服务异常类
 */

public class CustomException extends BaseException {
    /**
     * Service not available
     */
    public static final byte SERVICE_NOT_AVAILABLE = (byte) 0x01;

    /**
     * Code 98 (bad parameter) and 100 (unsupported device) are thrown directly without named
     * constants.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Exception 代码
     */
    public byte exceptionCode = 100;

    public CustomException(byte code) {
        super(searchMessage(code));
        exceptionCode = code;
    }

    /**
     * The given message is discarded. It becomes the unsupported-device text if it is recognized
     * as one, otherwise "Service not available"; exceptionCode is 100 or SERVICE_NOT_AVAILABLE to
     * match.
     */
    public CustomException(String msg) {
        super(searchMessageStr(msg));

        if (BaseException.isNoSupportMessage(msg)) {
            exceptionCode = 100;
        } else {
            exceptionCode = SERVICE_NOT_AVAILABLE;
        }
    }

    private static String searchMessage(byte code) {

        // Unknown codes fall back to their decimal value.
        String msg = "" + code;

        switch (code) {
            case SERVICE_NOT_AVAILABLE:
                msg = "Service not available";
                break;
            case 98:
                msg = "Parameter invalid";
                break;
            case 100:
                msg = "Not Support for this device";
                break;
            default:
                break;
        }

        return msg;
    }

    private static String searchMessageStr(String msg) {
        byte code = SERVICE_NOT_AVAILABLE;
        if (BaseException.isNoSupportMessage(msg)) {
            code = 100;
        }

        return searchMessage(code);
    }

}

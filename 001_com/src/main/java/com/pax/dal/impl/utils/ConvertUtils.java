package com.pax.dal.impl.utils;

/**
 * Byte and string conversions shared by the device classes.
 */
public class ConvertUtils {

    /**
     * Byte order of a multi-byte value.
     */
    public enum EEndian {
        BIG_ENDIAN
    }

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private ConvertUtils() {
    }

    /**
     * Two characters per byte, high nibble first, so {0x12, 0x34} gives "1234". A nibble above 9
     * prints as a hex letter. A null array gives an empty string.
     */
    public static String bcdToStr(byte[] bcd) {
        if (bcd == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bcd.length * 2);
        for (byte b : bcd) {
            sb.append(DIGITS[(b >> 4) & 0x0F]);
            sb.append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The two bytes of value, high byte first: 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] shortToByteArray(short value, EEndian endian) {
        byte high = (byte) ((value >> 8) & 0xFF);
        byte low = (byte) (value & 0xFF);
        return new byte[]{high, low};
    }
}

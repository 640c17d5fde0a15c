/*
 * Byte helpers: UTF-8 decoding with trimming, a session id built from the process id and a serial,
 * and a bytewise XOR.
 */
package com.pax.dal.impl.utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public class Utils {
    public static String bytes2String(byte[] b) {
        String str = "";
        try {
            if (b.length > 0)
                str = new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // trim also strips NUL padding, e.g. bytes 41 42 00 00 decode to "AB"; an empty array
        // gives "".
        return str.trim();
    }

    public static String getSessionId(Context context, byte[] serial) {
        String pidString = String.valueOf(android.os.Process.myPid());
        StringBuilder sb = new StringBuilder();

        // Pad or cut the pid to 16 characters
        if (pidString.length() < 16) {
            sb.append(pidString);
            // Example: pid 1234 gives 1234000000000000, then ConvertUtils.bcdToStr of the serial
            // is appended.
            sb.append("0000000000000000".substring(pidString.length()));
        } else {
            sb.append(pidString.substring(0, 16));
        }

        sb.append(ConvertUtils.bcdToStr(serial));

        return sb.toString();
    }
    
    public static byte[] xor(byte[] one, byte[] other, int len) {
        // Null when either array is null or shorter than len; only the first len bytes are
        // combined, e.g. 0F F0 with FF FF and len 2 gives F0 0F.
        if (one == null || other == null || len > one.length || len > other.length) {
            return null;
        }
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte)(one[i]^other[i]);
        }
        return result;
    }
}

package pax.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * Stand-in for the terminal's modem (the native bridge under com.pax.api.ModemManager). Dialing
 * checks the dial string (digits, * #, ',' pauses, ';' between numbers, '.' at the end) and
 * connects the line to the first number; a non-blocking dial is still connecting (10) at the first
 * check. The far end of the line is a loopback host: what is sent comes back to be received.
 * Status: 0 connected, 10 connecting, 11 on hook; errors: 3 not connected, 12 no data, 98 bad
 * dial string.
 */
public class ModemNative {
    public static final int CONNECTED = 0;
    public static final int CONNECTING = 10;
    public static final int ON_HOOK = 11;
    public static final int ERR_NOT_CONNECTED = 3;
    public static final int ERR_NO_DATA = 12;
    public static final int ERR_DIAL_STRING = 98;

    private static int status = ON_HOOK;
    private static String number = "";
    private static final ByteArrayOutputStream line = new ByteArrayOutputStream();

    /** The number the line is connected to, "" on hook. */
    public static synchronized String connectedNumber() {
        return status == ON_HOOK ? "" : number;
    }

    public static synchronized int ModemDial(byte[] dialString, byte block) throws IOException {
        String text = new String(dialString, "US-ASCII");
        if (!text.matches("[0-9*#,]+(;[0-9*#,]+)*\\.")) {
            return ERR_DIAL_STRING;
        }
        number = text.substring(0, text.length() - 1).split(";")[0].replace(",", "");
        line.reset();
        status = block != 0 ? CONNECTED : CONNECTING;
        return 0;
    }

    public static synchronized int ModemCheck() throws IOException {
        int now = status;
        if (status == CONNECTING) {
            status = CONNECTED;
        }
        return now;
    }

    public static synchronized int ModemTxd(byte[] data, int len) throws IOException {
        if (status != CONNECTED) {
            return ERR_NOT_CONNECTED;
        }
        line.write(data, 0, len);
        return 0;
    }

    /** Moves what the far end sent into out (at most out.length bytes); len[0] is the count. */
    public static synchronized int ModemRxd(byte[] out, int[] len) throws IOException {
        if (status != CONNECTED) {
            return ERR_NOT_CONNECTED;
        }
        byte[] pending = line.toByteArray();
        if (pending.length == 0) {
            return ERR_NO_DATA;
        }
        int n = Math.min(out.length, pending.length);
        System.arraycopy(pending, 0, out, 0, n);
        line.reset();
        line.write(pending, n, pending.length - n);
        len[0] = n;
        return 0;
    }

    public static synchronized int ModemAsyncGet(byte[] ch) throws IOException {
        int[] len = new int[1];
        byte[] one = new byte[1];
        int ret = ModemRxd(one, len);
        ch[0] = one[0];
        return ret;
    }

    public static synchronized int ModemReset() throws IOException {
        line.reset();
        return 0;
    }

    public static synchronized int OnHook() throws IOException {
        status = ON_HOOK;
        line.reset();
        return 0;
    }
}

package pax.util;

import java.io.ByteArrayOutputStream;

/*
 * Part of the stand-in for the terminal's serial ports (used by the ApComNative and OsPaxApi
 * stand-ins): one port. Bytes sent leave at the baud rate set on open; with the loopback plug
 * (send) they come back in on the same port, so what is written is what is read.
 */
final class SerialLine {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int baud;
    private long txDoneAt;      // when the last byte sent has left the port (ms)
    private long txBytes;       // bytes sent since the port went quiet

    SerialLine(int baud) {
        this.baud = baud;
    }

    /**
     * Parses "baud,data,parity,stop" (a NUL may end it). Returns the baud rate, or -1 when the
     * text is not a valid setting.
     */
    static int parseAttr(String attr) {
        String[] f = attr.replace("\0", "").trim().split(",");
        if (f.length != 4) {
            return -1;
        }
        try {
            int baud = Integer.parseInt(f[0].trim());
            int data = Integer.parseInt(f[1].trim());
            int stop = Integer.parseInt(f[3].trim());
            String parity = f[2].trim().toUpperCase();
            if (baud <= 0 || data < 5 || data > 8 || (stop != 1 && stop != 2)
                    || !(parity.equals("N") || parity.equals("E") || parity.equals("O"))) {
                return -1;
            }
            return baud;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    synchronized int send(byte[] data, int len) {
        transmitted(len);
        receive(java.util.Arrays.copyOf(data, len));
        return len;
    }

    /** Counts len bytes leaving the port. */
    synchronized void transmitted(int len) {
        long now = System.currentTimeMillis();
        if (txDoneAt <= now) {
            txDoneAt = now;
            txBytes = 0;
        }
        // 10 bits a byte on the wire (start, 8 data, stop)
        txDoneAt += Math.max(1, (len * 10000L) / baud);
        txBytes += len;
    }

    /** Bytes arriving at the port. */
    synchronized void receive(byte[] data) {
        received.write(data, 0, data.length);
        notifyAll();
    }

    /** Bytes still waiting to leave the port. */
    synchronized int txPending() {
        long left = txDoneAt - System.currentTimeMillis();
        if (left <= 0) {
            return 0;
        }
        return (int) Math.min(txBytes, (left * baud) / 10000L + 1);
    }

    /** Waits up to waitMs for data; takes at most len bytes (peek leaves them in place). */
    synchronized int recv(byte[] out, int len, int waitMs, boolean peek) {
        long end = System.currentTimeMillis() + Math.max(0, waitMs);
        while (received.size() == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return 0;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        byte[] all = received.toByteArray();
        int n = Math.min(Math.min(len, out.length), all.length);
        System.arraycopy(all, 0, out, 0, n);
        if (!peek) {
            received.reset();
            received.write(all, n, all.length - n);
        }
        return n;
    }

    synchronized void clear() {
        received.reset();
        txDoneAt = 0;
        txBytes = 0;
    }
}

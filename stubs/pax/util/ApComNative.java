package pax.util;

/*
 * Stand-in for pax.util.ApComNative, the terminal's native bridge to the D800 COM0 serial port:
 * the port has a loopback plug (see SerialLine), so what is sent comes back in. Calls on a port
 * that is not open answer -19 (no device), as PortManager expects.
 */
public class ApComNative {
    private static final int ENODEV = -19;
    private static SerialLine line;

    public static synchronized void open(int baud, int dataBits, byte parity, int stopBits) {
        String attr = baud + "," + dataBits + "," + (char) parity + "," + stopBits;
        int rate = SerialLine.parseAttr(attr);
        line = rate > 0 ? new SerialLine(rate) : null;
    }

    public static synchronized void close() {
        line = null;
    }

    public static synchronized void clear_buffer() {
        if (line != null) {
            line.clear();
        }
    }

    public static int send(byte[] data) {
        SerialLine l = current();
        return l == null ? ENODEV : l.send(data, data.length);
    }

    public static int recv(byte[] buf, int len, int waitMs) {
        SerialLine l = current();
        return l == null ? ENODEV : l.recv(buf, len, waitMs, false);
    }

    public static int getTxSize() {
        SerialLine l = current();
        return l == null ? ENODEV : l.txPending();
    }

    private static synchronized SerialLine current() {
        return line;
    }
}

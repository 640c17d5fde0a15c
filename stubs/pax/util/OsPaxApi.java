package pax.util;

import com.pax.api.model.BASE_INFO;
import com.pax.api.model.DEVICE_INFO;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for pax.util.OsPaxApi, the terminal's native system bridge (the calls the com.pax.api
 * managers make). It keeps what is written to it: clock offset, environment variables, CSN,
 * public keys (PUK), timers, the cash drawer and the serial ports (loopback plugs, see
 * SerialLine, unless the host attaches a device with attachPort); the terminal's identity (SN, versions, device info) is fixed
 * for one run and may be set with the system properties pax.sn and pax.model. Noises and lights
 * the terminal makes go to a log its host reads with deviceLog(); presentBarcode() holds a code
 * in front of the hardware scanner; setEthernet() says whether the terminal has an Ethernet port.
 */
public class OsPaxApi {
    private static final String SN = System.getProperty("pax.sn", "0821000001");
    private static final String MODEL = System.getProperty("pax.model", "A920");
    private static final byte[] VERSION = {0x01, 0x02, 0x05, 0x01, 0x00, 0x00, 0x01, 0x02, 0x01, 0x03};
    private static final int TIMERS = 5;
    private static final int ENV_VALUE_MAX = 120;

    private static long clockOffsetMs;
    private static String csn = "";
    private static final Map<String, byte[]> env = new HashMap<>();
    private static final Map<Integer, byte[]> puk = new HashMap<>();
    private static final long[] timerStart = new long[TIMERS];
    private static final int[] timerTicks = new int[TIMERS];
    private static boolean drawerOpen;
    private static boolean ethernet;
    private static boolean apiLocked;
    private static final Map<Integer, SerialLine> ports = new HashMap<>();
    private static final Map<Integer, PortPeer> peers = new HashMap<>();
    private static final List<String> log = new ArrayList<>();
    private static boolean scannerOpen;
    private static String[] presented;
    private static final SecureRandom random = new SecureRandom();

    // ---- host side ----

    /** What the terminal did that a person would hear or see (beeps, sounds, lights, drawer). */
    public static synchronized List<String> deviceLog() {
        return Collections.unmodifiableList(new ArrayList<>(log));
    }

    /** Holds a barcode in front of the hardware scanner until the next ScanReadHW reads it. */
    public static synchronized void presentBarcode(String content, String symbology) {
        presented = new String[]{content, symbology};
        OsPaxApi.class.notifyAll();
    }

    /** Fits the terminal with an Ethernet port (its device info says so) or takes it away. */
    public static synchronized void setEthernet(boolean fitted) {
        ethernet = fitted;
    }

    // ---- beeper, sound, lights ----

    public static synchronized void Beep() throws IOException {
        log.add("beep");
    }

    public static synchronized void Beef(byte times, int lenMs) throws IOException {
        log.add("beep " + times + "x" + lenMs + "ms");
    }

    public static synchronized void BeepF(byte times, int lenMs) throws IOException {
        log.add("beep " + times + "x" + lenMs + "ms");
    }

    /** -1 no such file, -2 not a WAV file. */
    public static synchronized int SoundPlay(byte[] fileName, int flag) throws IOException {
        File f = new File(cString(fileName, StandardCharsets.UTF_8.name()));
        if (!f.isFile()) {
            return -1;
        }
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(f)) {
            if (in.read(head) != 12 || !new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                return -2;
            }
        }
        log.add("sound " + f.getName());
        return 0;
    }

    public static synchronized void LedControl(byte id, byte status) throws IOException {
        log.add("led " + id + (status != 0 ? " on" : " off"));
    }

    public static synchronized void DevNotifyLight(byte id, byte status) {
        log.add("base led " + id + (status != 0 ? " on" : " off"));
    }

    // ---- cash drawer ----

    public static synchronized void CashBoxPopup() throws IOException {
        drawerOpen = true;
        log.add("cash drawer open");
    }

    /** 0 closed, 2 open. */
    public static synchronized int CashBoxStatus() throws IOException {
        return drawerOpen ? 2 : 0;
    }

    // ---- clock and timers ----

    /** 6 BCD bytes YYMMDDhhmmss; 1 for a date that does not exist. */
    public static synchronized byte SetTime(byte[] bcd) throws IOException {
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            int hi = (bcd[i] >> 4) & 0x0f;
            int lo = bcd[i] & 0x0f;
            if (hi > 9 || lo > 9) {
                return 1;
            }
            v[i] = hi * 10 + lo;
        }
        Calendar c = Calendar.getInstance();
        c.setLenient(false);
        c.clear();
        try {
            c.set(v[0] < 50 ? 2000 + v[0] : 1900 + v[0], v[1] - 1, v[2], v[3], v[4], v[5]);
            clockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
        } catch (IllegalArgumentException e) {
            return 1;
        }
        return 0;
    }

    /** 7 BCD bytes YYMMDDhhmmss and the day of the week (1 Monday .. 7 Sunday). */
    public static synchronized void GetTime(byte[] out) throws IOException {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
        int dow = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
        int[] v = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), dow};
        for (int i = 0; i < v.length && i < out.length; i++) {
            out[i] = (byte) ((v[i] / 10) << 4 | v[i] % 10);
        }
    }

    public static int GetTimerCount() throws IOException {
        return TIMERS;
    }

    /** Starts timer num for ticks of 10 ms; 0 ticks stops it. */
    public static synchronized void TimerSet(byte num, int ticks) throws IOException {
        if (num < 0 || num >= TIMERS) {
            throw new IOException("invalid parameter: timer " + num);
        }
        timerStart[num] = System.currentTimeMillis();
        timerTicks[num] = ticks;
    }

    /** Ticks of 10 ms that timer num has run, at most the ticks it was set for. */
    public static synchronized int TimerCheck(byte num) throws IOException {
        if (num < 0 || num >= TIMERS) {
            throw new IOException("invalid parameter: timer " + num);
        }
        if (timerTicks[num] == 0) {
            return 0;
        }
        long run = (System.currentTimeMillis() - timerStart[num]) / 10;
        return (int) Math.min(run, timerTicks[num]);
    }

    // ---- identity ----

    public static void ReadSN(byte[] out) throws IOException {
        putString(SN, out);
    }

    public static void EXReadSN(byte[] out) throws IOException {
        putString(SN, out);
    }

    public static synchronized void ReadCSN(byte[] out) throws IOException {
        putString(csn, out);
    }

    public static synchronized void WriteCSN(byte[] value) throws IOException {
        csn = cString(value, null);
    }

    /** The TUSN is the model followed by the serial number. */
    public static void ReadTUSN(byte[] out) throws IOException {
        putString(MODEL + SN, out);
    }

    public static byte ReadVerInfo(byte[] out) throws IOException {
        System.arraycopy(VERSION, 0, out, 0, Math.min(VERSION.length, out.length));
        return 0;
    }

    /** Model name then serial number, NUL-separated; the length used is returned. */
    public static int GetTermInfo(byte[] out) throws IOException {
        byte[] info = (MODEL + "\0" + SN).getBytes(StandardCharsets.US_ASCII);
        if (info.length > out.length) {
            return -1;
        }
        System.arraycopy(info, 0, out, 0, info.length);
        return info.length;
    }

    /** "key=value" pairs, one a line, of the terminal's identity. */
    public static synchronized int GetTermInfoExt(byte[] out, int len) throws IOException {
        if (out == null) {
            return -2;
        }
        byte[] info = ("MODEL=" + MODEL + "\nSN=" + SN + "\nCSN=" + csn + "\n").getBytes(StandardCharsets.UTF_8);
        if (info.length > Math.min(len, out.length)) {
            return -1;
        }
        System.arraycopy(info, 0, out, 0, info.length);
        return info.length;
    }

    /**
     * Fills the DEVICE_INFO image: this terminal has a 384-dot printer with UTF-8 fonts, card
     * readers, a PCI PED, a cash drawer port, serial port 0, the PIN pad port 3 and USB device
     * port 11, and Ethernet when setEthernet fitted it.
     */
    public static int getDeviceInfo(byte[] buffer) throws IOException {
        DEVICE_INFO info = new DEVICE_INFO();
        info.deviceType = MODEL;
        info.isFWSupport = 1;
        info.isPrinterSupport = 1;
        info.isPrinterUtf8FontSupport = 1;
        info.printerMaxPageWidth = (short) MonPrinter.PAGE_DOTS;
        info.isMagReaderSupport = 1;
        info.isIccReaderSupport = 1;
        info.isPiccSupport = 1;
        info.isPCISecSupport = 1;
        info.isCashBoxSupport = 1;
        info.isPortSupport = 1;
        info.isKeyBoardSupport = 1;
        info.isEthernetSupport = ethernet ? 1 : 0;
        info.RS232PortsNum = 1;
        info.RS232Ports[0] = 0;
        info.pinpadPortsNum = 1;
        info.pinpadPorts[0] = 3;
        info.usbDevPort = 11;
        byte[] image = info.serialToBuffer();
        if (image.length > buffer.length) {
            return -1;
        }
        System.arraycopy(image, 0, buffer, 0, image.length);
        return 0;
    }

    /** No base is attached to this terminal. */
    public static BASE_INFO getPaxBaseInfo() throws IOException {
        return null;
    }

    /** 0: base offline. */
    public static int getPaxBaseStatus() throws IOException {
        return 0;
    }

    // ---- security ----

    public static void PciGetRandom(byte[] out) throws IOException {
        random.nextBytes(out);
    }

    /** &gt;0 lock taken, 0 already held. */
    public static synchronized int CheckApiLock(int timeoutMs) throws IOException {
        if (apiLocked) {
            return 0;
        }
        apiLocked = true;
        return 1;
    }

    /**
     * Stores a public key file for keyId 0..2: the first 264 bytes are the key, the next 27 its
     * signature information. -1 bad parameter.
     */
    public static synchronized int WritePuk(byte keyId, byte[] data, int len) throws IOException {
        if (keyId < 0 || keyId > 2 || data == null || len <= 0 || len > data.length) {
            return -1;
        }
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        puk.put((int) keyId, copy);
        return 0;
    }

    /** -1 bad parameter, -2 no key stored under keyId. */
    public static synchronized int ReadPuk(byte keyId, byte[] pubKey, byte[] sigInfo) throws IOException {
        if (keyId < 0 || keyId > 2) {
            return -1;
        }
        byte[] stored = puk.get((int) keyId);
        if (stored == null) {
            return -2;
        }
        int k = Math.min(Math.min(264, pubKey.length), stored.length);
        System.arraycopy(stored, 0, pubKey, 0, k);
        if (stored.length > 264) {
            System.arraycopy(stored, 264, sigInfo, 0, Math.min(sigInfo.length, stored.length - 264));
        }
        return 0;
    }

    // ---- environment ----

    /** 0 found, 1 no such name. */
    public static synchronized byte GetEnv(byte[] name, byte[] value) throws IOException {
        byte[] v = env.get(cString(name, "ISO-8859-1"));
        if (v == null) {
            return 1;
        }
        java.util.Arrays.fill(value, (byte) 0);
        System.arraycopy(v, 0, value, 0, Math.min(v.length, value.length));
        return 0;
    }

    /** 1 invalid parameter (empty name), 2 not enough space (value over 120 bytes). */
    public static synchronized byte PutEnv(byte[] name, byte[] value) throws IOException {
        String key = cString(name, "ISO-8859-1");
        if (key.isEmpty()) {
            return 1;
        }
        int len = 0;
        while (len < value.length && value[len] != 0) {
            len++;
        }
        if (len > ENV_VALUE_MAX) {
            return 2;
        }
        byte[] v = new byte[len];
        System.arraycopy(value, 0, v, 0, len);
        env.put(key, v);
        return 0;
    }

    // ---- fonts ----

    /** This terminal has no separate font library chip: every read is refused with -1. */
    public static int ReadFontLib(int offset, byte[] out, int len) throws IOException {
        return -1;
    }

    /**
     * The printer's fonts (8x16, 12x24, 16x32, 24x48), as records of 5 little-endian ints
     * (CharSet, Width, Height, Bold, Italic) of 20 bytes; the count is returned.
     */
    public static int EnumFont(byte[] out, int maxFonts) throws IOException {
        int n = 0;
        for (int font = 0; font < 4 && n < maxFonts && (n + 1) * 20 <= out.length; font++, n++) {
            int height = MonPrinter.fontHeight(font);
            java.nio.ByteBuffer.wrap(out, n * 20, 20).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .putInt(1).putInt(height / 2).putInt(height).putInt(0).putInt(0);
        }
        return n;
    }

    /**
     * Dot matrix of the text in a 16x16 cell (2 bytes a row); mask gets the byte count, low byte
     * first. o: 0 the text is in the given code page, 1 it is Unicode (UTF-16BE).
     */
    public static void s_GetMatrixDot(byte[] str, byte[] matrix, byte[] mask, byte o) {
        String text = new String(str, o == 1 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
        byte[] dots = glyph(text.isEmpty() ? " " : text.substring(0, 1), 16);
        int n = Math.min(dots.length, matrix.length);
        System.arraycopy(dots, 0, matrix, 0, n);
        mask[0] = (byte) (n & 0xff);
        mask[1] = (byte) (n >> 8);
    }

    /** size x size dots of the text, a row of (size+7)/8 bytes, MSB first; blank where no AWT. */
    static byte[] glyph(String text, int size) {
        int rowBytes = (size + 7) / 8;
        byte[] out = new byte[rowBytes * size];
        try {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, size));
            g.drawString(text, 0, size - size / 5);
            g.dispose();
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if ((img.getRGB(x, y) & 0xffffff) != 0) {
                        out[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
        } catch (Throwable noAwt) {
            // no AWT on this runtime: a blank cell
        }
        return out;
    }

    // ---- serial ports (loopback plugs, or a device attached by the host) ----

    /** A device on the far end of a port: gets what is sent, returns its answer (or null). */
    public interface PortPeer {
        byte[] onSend(byte[] data);
    }

    /** Attaches a device to a port instead of the loopback plug; null detaches it. Returns the device that was there. */
    public static synchronized PortPeer attachPort(int port, PortPeer peer) {
        if (peer == null) {
            return peers.remove(port);
        } else {
            return peers.put(port, peer);
        }
    }

    /** -2 bad attribute text. */
    public static synchronized byte PortOpen(byte port, byte[] attr) throws IOException {
        int baud = SerialLine.parseAttr(new String(attr, StandardCharsets.US_ASCII));
        if (baud <= 0) {
            return -2;
        }
        ports.put((int) port, new SerialLine(baud));
        return 0;
    }

    /** -3 port not open. */
    public static synchronized byte PortClose(byte port) throws IOException {
        return ports.remove((int) port) == null ? (byte) -3 : 0;
    }

    public static byte PortReset(byte port) throws IOException {
        SerialLine l = port(port);
        if (l == null) {
            return -3;
        }
        l.clear();
        return 0;
    }

    public static byte PortSends(byte port, byte[] data, int len) throws IOException {
        SerialLine l = port(port);
        if (l == null) {
            return -3;
        }
        PortPeer peer;
        synchronized (OsPaxApi.class) {
            peer = peers.get((int) port);
        }
        if (peer == null) {
            l.send(data, len);
        } else {
            byte[] answer = peer.onSend(java.util.Arrays.copyOf(data, len));
            l.transmitted(len);
            if (answer != null) {
                l.receive(answer);
            }
        }
        return 0;
    }

    /** Bytes read (0 when nothing came within waitMs), or -3. */
    public static int PortRecvs(byte port, byte[] out, int len, int waitMs) throws IOException {
        SerialLine l = port(port);
        return l == null ? -3 : l.recv(out, len, waitMs, false);
    }

    public static int PortPeep(byte port, byte[] out, short len) throws IOException {
        SerialLine l = port(port);
        return l == null ? -3 : l.recv(out, len, 0, true);
    }

    /** 0 everything sent, 1 still sending. */
    public static byte PortTxPoolCheck(byte port) throws IOException {
        SerialLine l = port(port);
        if (l == null) {
            return -3;
        }
        return (byte) (l.txPending() > 0 ? 1 : 0);
    }

    public static synchronized void usbSwitch(byte on) throws IOException {
        log.add("usb " + (on != 0 ? "on" : "off"));
    }

    // ---- hardware scanner ----

    public static synchronized int ScanOpenHW() throws IOException {
        scannerOpen = true;
        return 0;
    }

    public static synchronized int ScanCloseHW() throws IOException {
        scannerOpen = false;
        return 0;
    }

    /** Length of the code read, 0 when none was presented within timeoutMs, -1 scanner closed. */
    public static synchronized int ScanReadHW(byte[] code, byte[] zoneId, int timeoutMs) throws IOException {
        if (!scannerOpen) {
            return -1;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        while (presented == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return 0;
            }
            try {
                OsPaxApi.class.wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        byte[] c = presented[0].getBytes(StandardCharsets.UTF_8);
        byte[] z = presented[1].getBytes(StandardCharsets.UTF_8);
        presented = null;
        int n = Math.min(c.length, code.length);
        System.arraycopy(c, 0, code, 0, n);
        System.arraycopy(z, 0, zoneId, 0, Math.min(z.length, zoneId.length));
        log.add("scanner beep");
        return n;
    }

    // ---- helpers ----

    private static synchronized SerialLine port(byte port) {
        return ports.get((int) port);
    }

    private static String cString(byte[] b, String charset) throws IOException {
        int len = 0;
        while (len < b.length && b[len] != 0) {
            len++;
        }
        return charset == null ? new String(b, 0, len) : new String(b, 0, len, charset);
    }

    private static void putString(String s, byte[] out) {
        java.util.Arrays.fill(out, (byte) 0);
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length - 1));
    }
}

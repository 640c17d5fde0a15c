package pax.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Stand-in for pax.util.MonPrinter, the terminal's thermal printer bridge, for both of its
 * callers: com.pax.api.PrintManager and the app's legacy route (public no-arg constructor, static
 * PrnOpen() and one-argument PrnStr(String)). Text, feeds and images go to a job buffer with the
 * font, spacing, doubling and gray set at that moment; PrnStart moves the job onto the paper.
 * PrnStart answers 0 ok, 1 busy (another job is being printed), 2 paper out; PrnLogo answers 3
 * for a malformed image packet. For its host (launcher, tests): takePrinted() tears off what was
 * printed, setPaperOut() takes the paper out or puts it back.
 */
public class MonPrinter {
    /** Print head width in dots (48 bytes per image row). */
    static final int PAGE_DOTS = 384;

    /** One printed element: a text line, a paper feed, an image or a cut. */
    public static final class Line {
        public final String text;        // text line, else null
        public final byte[][] image;     // image rows (1 bit a dot, MSB first), else null
        public final int feed;           // dots fed by PrnStep, else 0
        public final boolean cut;
        public final int engFont, chnFont, gray, wordSpace, lineSpace, indent, attr;
        public final boolean doubleWidth, doubleHeight;
        public final String fontName;

        private Line(String text, byte[][] image, int feed, boolean cut) {
            this.text = text;
            this.image = image;
            this.feed = feed;
            this.cut = cut;
            this.engFont = MonPrinter.engFont;
            this.chnFont = MonPrinter.chnFont;
            this.gray = MonPrinter.gray;
            this.wordSpace = MonPrinter.wordSpace;
            this.lineSpace = MonPrinter.lineSpace;
            this.indent = MonPrinter.indent;
            this.attr = MonPrinter.attr;
            this.doubleWidth = dwEng != 0 || dwChn != 0;
            this.doubleHeight = dhEng != 0 || dhChn != 0;
            this.fontName = MonPrinter.fontName;
        }

        /** Dot lines this element takes on the paper. */
        int dots() {
            if (text != null) {
                return fontHeight(engFont) * (doubleHeight ? 2 : 1) + lineSpace;
            }
            return image != null ? image.length : feed;
        }

        @Override
        public String toString() {
            if (cut) {
                return "-- cut --";
            }
            if (image != null) {
                return "[image " + (image.length == 0 ? 0 : image[0].length * 8) + "x" + image.length + "]";
            }
            if (text == null) {
                return "[feed " + feed + "]";
            }
            return "[font " + engFont + "/" + chnFont + (doubleWidth ? " wide" : "")
                    + (doubleHeight ? " tall" : "") + " gray " + gray + "] " + text;
        }
    }

    private static int engFont, chnFont, gray, wordSpace, lineSpace, indent, attr;
    private static int dwEng, dwChn, dhEng, dhChn, cutMode;
    private static String fontName = "";
    private static boolean open;
    private static boolean paperOut;
    private static boolean printing;
    private static int heat;
    private static StringBuilder openLine;
    private static final List<Line> job = new ArrayList<>();
    private static final List<Line> paper = new ArrayList<>();

    static {
        reset();
    }

    public MonPrinter() {
    }

    private static void reset() {
        engFont = 1;
        chnFont = 1;
        gray = 1;
        wordSpace = 0;
        lineSpace = 0;
        indent = 0;
        attr = 0;
        dwEng = dwChn = dhEng = dhChn = 0;
        fontName = "";
        openLine = null;
        job.clear();
    }

    static int fontHeight(int font) {
        return 8 * (2 + Math.max(0, font));
    }

    // ---- host side ----

    /** Returns everything printed since the last call and clears the paper. */
    public static synchronized List<Line> takePrinted() {
        List<Line> out = Collections.unmodifiableList(new ArrayList<>(paper));
        paper.clear();
        return out;
    }

    public static synchronized void setPaperOut(boolean out) {
        paperOut = out;
    }

    // ---- printer ----

    public static synchronized byte PrnInit() throws IOException {
        reset();
        return 0;
    }

    public static synchronized byte PrnOpen() {
        open = true;
        return 0;
    }

    public static synchronized void PrnClose() throws IOException {
        open = false;
        reset();
    }

    public static synchronized void PrnFontSet(byte eng, byte chn) {
        engFont = eng;
        chnFont = chn;
    }

    public static synchronized void PrnSpaceSet(byte word, byte line) {
        wordSpace = word;
        lineSpace = line;
    }

    public static synchronized void PrnStep(short dots) {
        flushLine();
        if (dots > 0) {
            job.add(new Line(null, null, dots, false));
        }
    }

    public static synchronized void PrnSetGray(int level) {
        gray = level;
    }

    public static synchronized void PrnDoubleWidth(int eng, int chn) {
        dwEng = eng;
        dwChn = chn;
    }

    public static synchronized void PrnDoubleHeight(int eng, int chn) {
        dhEng = eng;
        dhChn = chn;
    }

    public static synchronized void PrnLeftIndent(short dots) {
        indent = dots;
    }

    public static synchronized void PrnAttrSet(int attribute) {
        attr = attribute;
    }

    /** Name ends at the first NUL; an empty name is a font name format error (21). */
    public static synchronized int PrnSetFont(byte[] name) {
        String s = new String(name);
        int nul = s.indexOf('\0');
        if (nul >= 0) {
            s = s.substring(0, nul);
        }
        if (s.trim().isEmpty()) {
            return 21;
        }
        fontName = s;
        return 0;
    }

    /**
     * Each array is {charset, width, height, ...}; a missing single-code font gives -1, a missing
     * multi-code font -2, a single one over 48x48 -3, a multi one over 48x48 -4.
     */
    public static synchronized int PrnSelectFont(int[] single, int[] multi) {
        if (single == null) {
            return -1;
        }
        if (multi == null) {
            return -2;
        }
        if (single.length > 2 && (single[1] > 48 || single[2] > 48)) {
            return -3;
        }
        if (multi.length > 2 && (multi[1] > 48 || multi[2] > 48)) {
            return -4;
        }
        fontName = "";
        engFont = single.length > 2 ? Math.max(0, single[2] / 8 - 2) : engFont;
        chnFont = multi.length > 2 ? Math.max(0, multi[2] / 8 - 2) : chnFont;
        return 0;
    }

    /** The text goes in the given charset; what the charset cannot hold prints as '?'. */
    public static synchronized byte PrnStr(String str, String codeType) throws UnsupportedEncodingException {
        String printable = new String(str.getBytes(codeType), codeType);
        int from = 0;
        int nl;
        while ((nl = printable.indexOf('\n', from)) >= 0) {
            appendText(printable.substring(from, nl));
            flushLine();
            from = nl + 1;
        }
        if (from < printable.length()) {
            appendText(printable.substring(from));
        }
        return 0;
    }

    /** The legacy route's form: the terminal's fonts take UTF-8. */
    public static byte PrnStr(String str) {
        try {
            return PrnStr(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return 3;
        }
    }

    /**
     * Packet: a row count byte, then per row a big-endian 2-byte width and that many bytes.
     * Anything else, or a row wider than the head, is refused with 3.
     */
    public static synchronized byte PrnLogo(byte[] packet) throws IOException {
        if (packet == null || packet.length < 1) {
            return 3;
        }
        int rows = packet[0] & 0xff;
        byte[][] image = new byte[rows][];
        int off = 1;
        for (int r = 0; r < rows; r++) {
            if (off + 2 > packet.length) {
                return 3;
            }
            int width = ((packet[off] & 0xff) << 8) | (packet[off + 1] & 0xff);
            off += 2;
            if (width > PAGE_DOTS / 8 || off + width > packet.length) {
                return 3;
            }
            image[r] = new byte[width];
            System.arraycopy(packet, off, image[r], 0, width);
            off += width;
        }
        if (off != packet.length) {
            return 3;
        }
        flushLine();
        job.add(new Line(null, image, 0, false));
        return 0;
    }

    public static byte PrnStart() throws IOException {
        List<Line> printed;
        synchronized (MonPrinter.class) {
            if (printing) {
                return 1;
            }
            if (paperOut) {
                return 2;
            }
            flushLine();
            printing = true;
            printed = new ArrayList<>(job);
            job.clear();
        }
        int dots = 0;
        for (Line l : printed) {
            dots += l.dots();
        }
        synchronized (MonPrinter.class) {
            paper.addAll(printed);
            heat = Math.min(40, dots / 200);
            printing = false;
        }
        return 0;
    }

    public static synchronized byte PrnStatus() {
        if (paperOut) {
            return 2;
        }
        return (byte) (printing ? 1 : 0);
    }

    /** Dot lines waiting in the job buffer. */
    public static synchronized int PrnGetDotLine() {
        int dots = 0;
        for (Line l : job) {
            dots += l.dots();
        }
        if (openLine != null) {
            dots += fontHeight(engFont) * (dhEng != 0 || dhChn != 0 ? 2 : 1) + lineSpace;
        }
        return dots;
    }

    /** Head temperature in degrees: room temperature plus the heat of the last job. */
    public static synchronized int PrnGetTemperature() {
        return 25 + heat;
    }

    /** 24x24 dots of the first character of str, 3 bytes a row. */
    public static void PrnGetFontDot(int attribute, String str, byte[] out) {
        byte[] dots = OsPaxApi.glyph(str.isEmpty() ? " " : str.substring(0, str.offsetByCodePoints(0, 1)), 24);
        System.arraycopy(dots, 0, out, 0, Math.min(dots.length, out.length));
    }

    /** 0 full cut, 1 partial cut; the preset mode is what PrnGetCutMode reports. */
    public static synchronized int PrnPresetCutPaper(int mode) {
        if (mode != 0 && mode != 1) {
            return 98;
        }
        cutMode = mode;
        return 0;
    }

    public static synchronized int PrnGetCutMode() {
        return cutMode;
    }

    public static synchronized int PrnCutPaper(int mode) {
        if (mode != 0 && mode != 1) {
            return 98;
        }
        if (paperOut) {
            return 2;
        }
        flushLine();
        paper.addAll(job);
        job.clear();
        paper.add(new Line(null, null, 0, true));
        return 0;
    }

    /** The cash drawer hangs on the printer's drawer port; it is the one OsPaxApi opens too. */
    public static int CashDrawerOpen() throws IOException {
        OsPaxApi.CashBoxPopup();
        return 0;
    }

    public static int CashDrawerStatus() throws IOException {
        return OsPaxApi.CashBoxStatus();
    }

    private static void appendText(String s) {
        if (openLine == null) {
            openLine = new StringBuilder();
        }
        openLine.append(s);
    }

    private static void flushLine() {
        if (openLine != null) {
            job.add(new Line(openLine.toString(), null, 0, false));
            openLine = null;
        }
    }
}

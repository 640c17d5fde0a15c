/*
 * Wraps the native PaxCanvasApi calls that draw text and images into a canvas buffer, through one
 * shared instance. The constructor picks the dots-per-line width and hands it to the native
 * library. canvasOpen must succeed first, because the drawing and setting calls check isOpened and
 * otherwise throw NOT_OPEN; canvasClose clears the flag. Bitmaps are scaled down to the paper
 * width, reduced to 1-bit rows and sent in packets of up to 255 lines, and getBitmap returns the
 * buffered result. Native failures become CanvasException codes, and an UnsatisfiedLinkError is
 * reported as code 100 where it is caught.
 */
package com.pax.api.customer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.pax.api.model.DEVICE_INFO;
import com.pax.api.model.ST_FONT;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import pax.util.DevUtils;
import pax.util.PaxCanvasApi;
import pax.util.PaxUtil;

/**
 * <p>客户的定制服务
 * <p>Canvas功能
 * <p>封装Canvas功能，辅助开发Canvas打印应用程序。
 */

public class CanvasHelper {

    private final static String TAG = "CanvasHelper";


    /**
     * 单字节编码字体超过48*48
     */
    private final static byte SINGLE_OVER_SIZE = -3;

    /**
     * 多字节编码字体超过48*48
     */
    private final static byte MUTI_OVER_SIZE = -4;

    /**
     * 单字符编码字体不存在
     */
    private final static byte SINGLE_FONT_NOT_EXSIT = -1;

    /**
     * 多字节编码字体不存在
     */
    private final static byte MUTI_FONT_NOT_EXSIT = -2;

    /**
     * Set only after CanvasOpen returns 0 and cleared by canvasClose. It belongs to the single
     * instance, so all callers share one open state.
     */
    private boolean isOpened = false;
    private static CanvasHelper uniqueInstance = null;

    /**
     * At 8 dots per byte, a 384-dot line holds 48 bytes and a 576-dot line holds 72.
     */
    private static final int PRN_DOTS_PER_LINE = 384;
    private static final int PRN_DOTS_PER_LINE_E820 = 576;

    // the default print dots per line is 384 or 576
    private static short mWidth = -1;

    /**
     * Width choice starts at 384. When the firmware reports support (isFWSupport == 1), a positive
     * printerMaxPageWidth replaces it; otherwise an E820 gets 576. If support is flagged but the
     * width is 0, the value stays 384, even on an E820.
     */
    private CanvasHelper() {
        mWidth = PRN_DOTS_PER_LINE;

        DEVICE_INFO deviceInfo = DevUtils.getDeviceInfo();

        if (deviceInfo.isFWSupport == 1) {
            if (deviceInfo.printerMaxPageWidth > 0) {
                mWidth = deviceInfo.printerMaxPageWidth;
            }
        } else if (PaxUtil.isE820()) {
            mWidth = PRN_DOTS_PER_LINE_E820;
        }

        // set the dots per line to lib
        PaxCanvasApi.SetCanvasWidth(mWidth);
    }

    /**
     * Creates the instance on first use, so the constructor, and with it the native width setup,
     * runs only once.
     */
    public static CanvasHelper getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new CanvasHelper();
        }

        return uniqueInstance;
    }

    /**
     * <p>open
     * <p>用于canvas初始化
     * <p>返回参数据 byte:代表打印机状态
     */
    public byte canvasOpen() throws CanvasException {
        try {
            // canvasOpen does not check isOpened, so it can be called again. A nonzero status
            // throws with the status only in the text, which leaves exceptionCode at 99.
            byte ret = PaxCanvasApi.CanvasOpen();
            if (ret != 0) {
                Log.e(TAG, "canvasOpen ret = " + ret);
                throw new CanvasException("CanvasOpen ret = " + ret);
            }

            isOpened = true;
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            // The IOException text is mapped to a code and standard message by getCanvasException.
            throw CanvasException.getCanvasException(e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            throw new CanvasException((byte) 100);
        }
    }

    /**
     * <p>Close
     * <p>关闭对Canvas的使用
     */
    public void canvasClose() throws CanvasException {
        try {
            PaxCanvasApi.CanvasClose();
            // isOpened is cleared only when the native close returns without an exception.
            isOpened = false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            throw CanvasException.getCanvasException(e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            throw new CanvasException((byte) 100);
        }
    }

    /**
     * <p>设置默认单字符编码的字体及多字符编码的字体号
     */
    public void canvasFontSet(final byte asciiFont, final byte intlFont)
            throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        // The font numbers go straight to the native call without any range check.
        PaxCanvasApi.CanvasFontSet(asciiFont, intlFont);
    }

    /**
     * <p>间距设置
     * <p>设置字符间距、换行间距
     *
     * @param hzSpace 字间隔
     * @param lnSpace 行间隔
     */
    public void canvasSpaceSet(final int hzSpace, final int lnSpace)
            throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        // Both spacings must fit 0..255; for example, (4, 256) throws code 98 and neither value is
        // set.
        if ((hzSpace < 0 || hzSpace > 255) || (lnSpace < 0 || lnSpace > 255)) {
            throw new CanvasException((byte) 98);
        }

        PaxCanvasApi.CanvasSpaceSet(hzSpace, lnSpace);
    }

    /**
     * <p>Step 进纸
     * <p>step为进纸的点数。
     */
    public void canvasStep(final short step) throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        PaxCanvasApi.CanvasStep(step);
    }

    /**
     * <p>Str
     * <p>把String转换为的字体打印
     *
     * @param s 要打印的字符串
     */
    public void canvasStr(String s) throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        if (null == s) {
            throw new CanvasException((byte) 98,
                    "String cannot be null."
            );
        }

        try {
            // A nonzero native return becomes the exception code, so its text comes from
            // searchMessage; for example, 0x02 gives "Out of paper".
            byte ret = PaxCanvasApi.CanvasStr(s);
            if (ret != 0) {
                Log.e(TAG, "CanvasStr ret = " + ret);
                throw new CanvasException(ret);
            }
        } catch (UnsupportedEncodingException e1) {
            // 不支持的字符集
            e1.printStackTrace();
            // Reported as ERROR_UNSUPPORTED_ENCODING, code 0x61.
            throw new CanvasException(CanvasException.ERROR_UNSUPPORTED_ENCODING);
        }
    }

    /**
     * <p>Left Indent
     * <p>比如canvasLeftIndent（5）在打印下面的字符串多在左端多缩进5点的空间。
     * <pre>    abc中华
     * fgc中华
     * defg中华人民</pre>
     */
    public void canvasLeftIndent(final short indent) throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        PaxCanvasApi.CanvasLeftIndent(indent);

    }

    /**
     * <p>Get the number of dot line pixels in the current buffer
     *
     * @return 当前缓冲区 dotline的数目
     */
    public int CanvasGetDotLine() throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        return PaxCanvasApi.CanvasGetDotLine();
    }

    /**
     * <p>Select Font
     * <p>Single 字符专用字体 Multi 中多字符编码专用（中文字体）
     * If a font name is given in the ST_FONT, the font is selected by that name
     * (the name of multiCodeFont takes precedence); otherwise the built-in fonts are selected by their sizes.
     * <p>两个参数都为null时什么都不做。
     *
     * @param singleCodeFont 单字节编码字体，可为null
     * @param multiCodeFont  多字节编码字体，可为null
     */
    public void canvasSelectFont(
            ST_FONT singleCodeFont,
            ST_FONT multiCodeFont
    ) throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        if (singleCodeFont != null || multiCodeFont != null) {
            int ret;
            int[] singleFontValues = null, multiFontValues = null;
            String name = "";

            if (singleCodeFont != null) {
                singleFontValues = singleCodeFont.toIntArray();
                name = singleCodeFont.name;
            }

            // The multi-byte font is read second, so its name overwrites the single-byte one; even
            // an empty multi-byte name replaces a nonempty single-byte name.
            if (multiCodeFont != null) {
                multiFontValues = multiCodeFont.toIntArray();
                name = multiCodeFont.name;
            }

            // A nonempty name selects the font by name through CanvasSetFont, and the size arrays
            // are ignored. With an empty name, CanvasSelectFont receives both arrays, one of which
            // may be null.
            if (name.length() > 0) {
                ret = PaxCanvasApi.CanvasSetFont(name.getBytes());
            } else {
                ret = PaxCanvasApi.CanvasSelectFont(singleFontValues, multiFontValues);
            }

            // Returns -1 to -4 say which font failed and why, and they become the exception code
            // with a matching text; for example, -3 means the single-byte font exceeds 48*48. Any
            // other nonzero value keeps code 99, with the number in the text.
            if (ret != 0) {
                if (ret == SINGLE_FONT_NOT_EXSIT) {
                    throw new CanvasException(SINGLE_FONT_NOT_EXSIT,
                            "The font specified by "
                                    + "SingleCodeFont is not exist, select font fail."
                    );
                } else if (ret == MUTI_FONT_NOT_EXSIT) {
                    throw new CanvasException(MUTI_FONT_NOT_EXSIT,
                            "The font specified by "
                                    + "MultiCodeFont is not exist, select font fail."
                    );
                } else if (ret == SINGLE_OVER_SIZE) {
                    throw new CanvasException(SINGLE_OVER_SIZE,
                            "The font specified by "
                                    + "SingleCodeFont is over the 48*48, select font fail."
                    );
                } else if (ret == MUTI_OVER_SIZE) {
                    throw new CanvasException(MUTI_OVER_SIZE,
                            "The font specified by "
                                    + "MultiCodeFont is over the 48*48, select font fail."
                    );
                } else {
                    throw new CanvasException("canvasSelectFont exception! " + "ExceptionCode = " + ret);
                }
            }
        }
    }

    /**
     * <p>canvas 属性设置
     * <p>参数：
     * <pre>{@code
     * 属性是attr bit所代表意思如下（置位为1表示有效）
     * bit0:   =0:数单字符字体; = 1:加粗单字符字体
     * bit1:   =0:正体单字符字体; = 1:反显单字符字体
     * bit2:   =0:小字体单字符; = 1:大字体单字符
     * bit3:   =0:非斜体单字符字体; = 1:斜体单字符字体
     * bit4:   =0:数多字符字体; = 1:加粗多字符字体
     * bit5:   =0:正体多字符字体; = 1:反显多字符字体
     * bit6:   =0:小字体多字符; = 1: 大字体多字符
     * bit7:   =0:非斜体多字符字体; = 1:斜体多字符字体
     * }
     * </pre>
     */
    public void canvasAttrSet(final int mask) throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        // The mask goes to the native call unchecked.
        PaxCanvasApi.CanvasAttrSet(mask);
    }

    /**
     * <p>Font 2倍宽设置
     * <p>参数不是0或1时不做设置。
     *
     * @param singleFont 单字节字符。
     *                   0-当前字体正常宽度；1：2倍宽
     * @param intlFont   多字节字符。
     *                   0-当前字体正常宽度；1：2倍宽
     */
    public void canvasDoubleWidth(
            final int singleFont,
            final int intlFont
    ) throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        // Both values must be 0 or 1, so one bad value skips the call for both; for example, (1,
        // 2) changes nothing.
        if ((singleFont == 1 || singleFont == 0)
                && (intlFont == 1 || intlFont == 0)
        ) {
            PaxCanvasApi.CanvasDoubleWidth(singleFont, intlFont);
        }
    }

    /**
     * <p>Font 2倍高设置
     * <p>参数不是0或1时不做设置。
     *
     * @param singleFont 单字节字符。
     *                   0-当前字体正常高度；1：2倍高
     * @param intlFont   多字节字符。
     *                   0-当前字体正常高度；1：2倍高
     */
    public void canvasDoubleHeight(
            final int singleFont,
            final int intlFont
    ) throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        // Same rule as canvasDoubleWidth: (0, 3) leaves both heights unchanged.
        if ((singleFont == 1 || singleFont == 0)
                && (intlFont == 1 || intlFont == 0)
        ) {
            PaxCanvasApi.CanvasDoubleHeight(singleFont, intlFont);
        }
    }

    /**
     * <p>根据字体名设置canvas字体，字体名后会自动追加'\0'
     *
     * @param fontName 字体名，不能为null或空字符串
     */
    public void canvasSetFontName(String fontName)
            throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        if (fontName == null || fontName.equals("")) {
            throw new CanvasException((byte) 98);
        }

        try {
            StringBuilder terminatedName = new StringBuilder(fontName);
            terminatedName.append('\0');

            // getBytes uses the platform default charset, and a nonzero return is narrowed to a
            // byte to form the exception code.
            int ret = PaxCanvasApi.CanvasSetFont(terminatedName.toString().getBytes());
            if (ret != 0) {
                throw new CanvasException((byte) ret);
            }
        } catch (UnsatisfiedLinkError e) {
            throw new CanvasException((byte) 100);
        }
    }

    @SuppressWarnings("unused")
    public void canvasBitmap(Bitmap bitmap, int threshold) throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        if (bitmap == null) {
            throw new CanvasException((byte) 98,
                    "bitmap cannot be null"
            );
        }

        int paperWidth = mWidth;

        // Wider images are shrunk by the same factor on both axes, so the aspect ratio holds; for
        // example, 768x1000 on 384 dots gives factor 0.5 and a 384x500 image. Narrower images are
        // sent unscaled.
        if (bitmap.getWidth() > paperWidth) {
            float scaleWidth = paperWidth * 1.0f / bitmap.getWidth();
            float scaleheight = paperWidth * 1.0f / bitmap.getWidth();

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleheight);

            bitmap = Bitmap.createBitmap(bitmap,
                    0, 0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix,
                    true
            );
        }

        // Each entry is one pixel row, packed 8 dots per byte.
        byte[][] tranformImagePixels = prnTranformImagePixels(bitmap, threshold);
        byte[] packet;

        // data is sent in packets of at most 255 lines
        int packetLines = 255;
        // Number of packets, at most 255 lines each; e.g. 300 lines gives (300+254)/255 = 2
        // packets.
        int packetCount = (tranformImagePixels.length + 254) / 255;
        int packetIndex = 0;
        int pos = 0;
        // Bytes one printed line can hold: 384 / 8 = 48.
        int maxLen = paperWidth / 8;
        int topLine = 0;

        while (packetIndex < packetCount) {
            if (packetIndex == packetCount - 1) {
                // The last packet carries the remainder; for 300 lines that is 300 - 255 = 45
                // lines, for 510 lines 255.
                packetLines = tranformImagePixels.length - topLine;
            }

            int len = 0;
            // All rows have the same length, so row 0 decides len. Rows longer than maxLen keep
            // only their first maxLen bytes.
            if (tranformImagePixels[0].length > maxLen) {
                len = maxLen;
            } else {
                len = tranformImagePixels[0].length;
            }

            // packet: line count, then for each line a 2-byte length followed by the line data
            packet = new byte[packetLines * (len + 2) + 1];
            // The count fits one byte because a packet never exceeds 255 lines; in Java, 255 is
            // held as the bit pattern of -1.
            packet[0] = (byte) packetLines;
            pos = 1;

            for (int t = 0; t < packetLines; t++) {
                // The length goes high byte first, so 48 gives 0x00 then 0x30. A packet of 255
                // lines of 48 bytes takes 255 * 50 + 1 = 12751 bytes.
                packet[pos] = (byte) (len / 256);
                pos++;
                packet[pos] = (byte) (len % 256);
                pos++;

                System.arraycopy(tranformImagePixels[topLine + t],
                        0,
                        packet,
                        pos,
                        len
                );

                pos += len;
            }

            // Packets go out in order. A failure throws at once, so earlier packets have already
            // been sent and later ones are not.
            byte ret = PaxCanvasApi.CanvasLogo(packet);
            if (ret != 0) {
                throw new CanvasException(ret, "CanvasLogo ret = " + ret);
            }

            packetIndex++;
            // topLine advances by the lines just sent, so the next packets start at rows 255, 510
            // and so on; a 500-line image goes as 255 lines, then 245.
            topLine += packetLines;
        }

    }

    /**
     * <p>打印图片，使用默认阀值128
     */
    @SuppressWarnings("unused")
    public void canvasBitmap(final Bitmap bitmap) throws CanvasException {
        // Pixels whose gray value falls below 128 become black dots.
        canvasBitmap(bitmap, 128);
    }

    /**
     * 将Bitmap转换成二进制
     *
     * @param bitmap Bitmap
     * @param threshold 阀值
     * @return imageData 数组
     */
    private byte[][] prnTranformImagePixels(
            Bitmap bitmap,
            int threshold
    ) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 存储每一行像素数据
        int rowPixels[] = new int[width];

        // 每行字节数
        int bytesPerRow = (width + 7) / 8;

        // 图像原始数据
        byte[][] imageData = new byte[height][];

        for (int row = 0; row < height; row++) {
            // 初始化行数据
            imageData[row] = new byte[bytesPerRow];

            // 初始化数据存储空间
            Arrays.fill(rowPixels, 0);

            // 获取像素位图
            bitmap.getPixels(rowPixels, 0, width, 0, row, width, 1);

            for (int col = 0; col < width; col++) {
                // 像素点
                int color = rowPixels[col];

                // 获取RGB颜色
                int red = Color.red(color);
                // The channels are weighted 0.299/0.587/0.114 and the sum is truncated: pure red
                // gives 76 and prints black at threshold 128, while pure green gives 149 and stays
                // white. Alpha is not read, so a fully transparent pixel of value 0 counts as
                // black.
                int green = Color.green(color);
                int blue = Color.blue(color);

                // 图像灰度化
                int gray = (int) (green * 0.587 + 0.299 * red + 0.114 * blue);

                // Bits run most significant first, so column 0 sets 0x80 of byte 0 and column 9
                // sets 0x40 of byte 1. A partial last byte, such as the 49th byte for width 385,
                // keeps zero bits in its unused positions.
                if (gray < threshold) {
                    // 记录图像黑点信息
                    imageData[row][col / 8] |= (0x01 << (7 - col % 8)) & 0xFF;
                }
            }
        }

        return imageData;
    }

    /**
     * <p>Gets the current Bitmap within the Canvas buffer
     *
     * @return Current Canvas buffered data
     */
    public Bitmap getBitmap() throws CanvasException {
        if (!isOpened) {
            throw new CanvasException(CanvasException.NOT_OPEN);
        }

        try {
            // Get the current canvas buffer
            return PaxCanvasApi.getBitmap();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            // Reported as code -2, which has no case in searchMessage, so the message is just
            // "-2".
            throw new CanvasException((byte) -2);
        }
    }
}

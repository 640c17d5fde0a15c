package com.imagealgorithmlab.barcode;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Stand-in for com.imagealgorithmlab.barcode.DecodeEngine, the barcode engine ZMScanner drives:
 * it decodes camera frames (8-bit luminance first, as in NV21 preview frames) with ZXing, for the
 * symbologies switched on by name. Names the engine knows but ZXing cannot read (MSI, Telepen,
 * postal codes...) can be switched on and never match. Nothing decodes before init().
 */
public class DecodeEngine {
    private static final Map<String, BarcodeFormat[]> FORMATS = new LinkedHashMap<>();
    private static final Set<String> on = new LinkedHashSet<>();
    private static boolean initialised;

    static {
        FORMATS.put("UPC", new BarcodeFormat[]{BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8});
        FORMATS.put("C39", new BarcodeFormat[]{BarcodeFormat.CODE_39});
        FORMATS.put("C128", new BarcodeFormat[]{BarcodeFormat.CODE_128});
        FORMATS.put("I25", new BarcodeFormat[]{BarcodeFormat.ITF});
        FORMATS.put("C93", new BarcodeFormat[]{BarcodeFormat.CODE_93});
        FORMATS.put("GS1 DATABAR", new BarcodeFormat[]{BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED});
        FORMATS.put("PDF417", new BarcodeFormat[]{BarcodeFormat.PDF_417});
        FORMATS.put("MAXICODE", new BarcodeFormat[]{BarcodeFormat.MAXICODE});
        FORMATS.put("QR CODE", new BarcodeFormat[]{BarcodeFormat.QR_CODE});
        FORMATS.put("DATA MATRIX", new BarcodeFormat[]{BarcodeFormat.DATA_MATRIX});
        FORMATS.put("AZTEC", new BarcodeFormat[]{BarcodeFormat.AZTEC});
        FORMATS.put("CodaBar", new BarcodeFormat[]{BarcodeFormat.CODABAR});
        for (String name : new String[]{"MSI", "CODEBLOCK F", "MICROPDF", "HAXIN", "MATRIX 25",
                "TRIOPTIC", "STRAIGHT 25", "TELEPEN", "C11", "NEC25", "HK25", "Postal"}) {
            FORMATS.put(name, new BarcodeFormat[0]);
        }
    }

    public static synchronized void init(Context context, String key, String licensePath) {
        initialised = true;
    }

    public static synchronized void setCodeTypeOn(String name) {
        if (FORMATS.containsKey(name)) {
            on.add(name);
        }
    }

    public static synchronized void setCodeTypeOff(String name) {
        on.remove(name);
    }

    public static synchronized SymbologySettingItem[] GetCodeTypeList() {
        List<SymbologySettingItem> items = new ArrayList<>();
        for (String name : FORMATS.keySet()) {
            items.add(new SymbologySettingItem(name, on.contains(name)));
        }
        return items.toArray(new SymbologySettingItem[0]);
    }

    /** Returns null when nothing switched on is found in the frame. */
    public static SymbologyData startDecode(byte[] frame, int width, int height) {
        Set<BarcodeFormat> formats = new LinkedHashSet<>();
        synchronized (DecodeEngine.class) {
            if (!initialised) {
                return null;
            }
            for (String name : on) {
                formats.addAll(Arrays.asList(FORMATS.get(name)));
            }
        }
        if (formats.isEmpty() || frame == null || width <= 0 || height <= 0 || frame.length < width * height) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0,
                width, height, false);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
        // the text as ZXing decoded it (its charset rules), handed on in UTF-8
        return new SymbologyData(result.getText().getBytes(StandardCharsets.UTF_8), result.getText(),
                nameOf(result.getBarcodeFormat()));
    }

    private static String nameOf(BarcodeFormat format) {
        for (Map.Entry<String, BarcodeFormat[]> e : FORMATS.entrySet()) {
            if (Arrays.asList(e.getValue()).contains(format)) {
                return e.getKey();
            }
        }
        return format.name();
    }
}

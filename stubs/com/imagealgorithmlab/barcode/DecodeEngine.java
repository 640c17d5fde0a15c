package com.imagealgorithmlab.barcode;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/*
 * Stand-in for com.imagealgorithmlab.barcode.DecodeEngine, the barcode engine ZMScanner drives.
 * Its licence check stays in force and always refuses: init() leaves the engine unlicensed
 * whatever key and licence path it is given, so startDecode() decodes nothing. It keeps the
 * symbologies switched on by name.
 */
public class DecodeEngine {
    private static final String[] NAMES = {"UPC", "C39", "C128", "I25", "C93", "GS1 DATABAR",
            "MSI", "CODEBLOCK F", "PDF417", "MICROPDF", "MAXICODE", "QR CODE", "DATA MATRIX",
            "AZTEC", "HAXIN", "MATRIX 25", "TRIOPTIC", "STRAIGHT 25", "TELEPEN",
            "C11", "NEC25", "CodaBar", "HK25", "Postal"};
    private static final Set<String> on = new LinkedHashSet<>();

    /** The licence check: no key or licence file is accepted here, the engine stays unlicensed. */
    public static synchronized void init(Context context, String key, String licensePath) {
    }

    public static synchronized void setCodeTypeOn(String name) {
        if (List.of(NAMES).contains(name)) {
            on.add(name);
        }
    }

    public static synchronized void setCodeTypeOff(String name) {
        on.remove(name);
    }

    public static synchronized SymbologySettingItem[] GetCodeTypeList() {
        List<SymbologySettingItem> items = new ArrayList<>();
        for (String name : NAMES) {
            items.add(new SymbologySettingItem(name, on.contains(name)));
        }
        return items.toArray(new SymbologySettingItem[0]);
    }

    /** Unlicensed, the engine decodes nothing: always null. */
    public static SymbologyData startDecode(byte[] frame, int width, int height) {
        return null;
    }
}

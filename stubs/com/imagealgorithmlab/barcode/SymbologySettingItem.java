package com.imagealgorithmlab.barcode;

/*
 * Stand-in for com.imagealgorithmlab.barcode.SymbologySettingItem, one entry of the barcode
 * engine's code type list: the symbology name and whether decoding it is switched on.
 */
public class SymbologySettingItem {
    public final String name;
    public final boolean enabled;

    SymbologySettingItem(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }
}

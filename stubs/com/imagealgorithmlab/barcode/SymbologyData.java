package com.imagealgorithmlab.barcode;

/*
 * Stand-in for com.imagealgorithmlab.barcode.SymbologyData, the barcode engine's decode result:
 * the data bytes, the data as text and the engine's name of the symbology.
 */
public class SymbologyData {
    private final byte[] bytes;
    private final String data;
    private final String name;

    SymbologyData(byte[] bytes, String data, String name) {
        this.bytes = bytes;
        this.data = data;
        this.name = name;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getData() {
        return data;
    }

    public String getName() {
        return name;
    }
}

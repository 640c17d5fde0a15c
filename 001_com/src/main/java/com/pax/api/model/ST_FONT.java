package com.pax.api.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A printer font: either a font file by name, or a built-in font chosen by character set, size
 * and style. The device lists built-in fonts as 20-byte records of five little-endian ints in the
 * order CharSet, Width, Height, Bold, Italic.
 */
public class ST_FONT {

    /**
     * Record size in the device's font list.
     */
    private static final int RECORD_SIZE = 20;

    public int CharSet;
    public int Width;
    public int Height;
    public int Bold;
    public int Italic;

    /**
     * A non-empty name selects the font file of that name; the sizes are then ignored.
     */
    public String name = "";

    public ST_FONT() {
    }

    public void serialFromBuffer(byte[] buffer) {
        ByteBuffer in = ByteBuffer.wrap(buffer, 0, RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        CharSet = in.getInt();
        Width = in.getInt();
        Height = in.getInt();
        Bold = in.getInt();
        Italic = in.getInt();
    }

    /**
     * The five values in record order, as the printer's font selection takes them.
     */
    public int[] toIntArray() {
        return new int[] { CharSet, Width, Height, Bold, Italic };
    }
}

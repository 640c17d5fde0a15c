/*
 * Holds the contactless reader's driver parameters and converts them to and from a fixed byte
 * image. serialToBuffer writes the fields, in declaration order, into a newly allocated buffer.
 * serialFromBuffer reads them back in the same order: it fills the three arrays in place and
 * assigns the single bytes. The image has no tags or lengths, so the two methods, SIZE and the
 * field list must change together, or every later field is shifted.
 */
package com.pax.api.model;

import java.nio.ByteBuffer;

/**
 * Parameters of the contactless reader's driver. Each setting is a pair: *_w says whether the
 * value is to be written (nonzero) and *_val is the value.
 *
 * Image layout (serialToBuffer/serialFromBuffer): drv_ver (16 bytes), drv_date (16 bytes), the 28
 * setting bytes in the order of the fields below, then reserved (32 bytes); 92 bytes in all.
 */
public class PICC_PARA {

    /**
     * Sizes the buffer that serialToBuffer allocates. A field added without growing SIZE makes a
     * put throw BufferOverflowException.
     */
    private static final int SIZE = 16 + 16 + 28 + 32;

    /**
     * Driver version and date as ASCII, NUL-padded.
     */
    public byte[] drv_ver = new byte[16];
    public byte[] drv_date = new byte[16];

    /**
     * Each *_w byte sits directly before its *_val byte in the image, so a pair that is added or
     * moved has to be moved in both methods.
     */
    public byte a_conduct_w;
    public byte a_conduct_val;
    public byte m_conduct_w;
    public byte m_conduct_val;
    public byte b_modulate_w;
    public byte b_modulate_val;
    public byte card_buffer_w;
    public byte card_buffer_val;
    public byte wait_retry_limit_w;
    public byte wait_retry_limit_val;
    public byte card_type_check_w;
    public byte card_type_check_val;
    public byte card_RxThreshold_w;
    public byte card_RxThreshold_val;
    public byte f_modulate_w;
    public byte f_modulate_val;
    public byte a_modulate_w;
    public byte a_modulate_val;
    public byte a_card_RxThreshold_w;
    public byte a_card_RxThreshold_val;
    public byte a_card_antenna_gain_w;
    public byte a_card_antenna_gain_val;
    public byte b_card_antenna_gain_w;
    public byte b_card_antenna_gain_val;
    public byte f_card_antenna_gain_w;
    public byte f_card_antenna_gain_val;
    public byte f_card_RxThreshold_w;
    public byte f_card_RxThreshold_val;

    /**
     * Read into and written out unchanged, so reserved bytes read from the device are written back
     * exactly as read.
     */
    public byte[] reserved = new byte[32];

    /**
     * A new instance has every byte zero, so no *_w flag is set and its image is SIZE zero bytes.
     */
    public PICC_PARA() {
    }

    public byte[] serialToBuffer() {
        // No byte order is set because only single bytes and byte arrays are written. The layout
        // holds only while drv_ver, drv_date and reserved keep their 16, 16 and 32 byte lengths.
        ByteBuffer out = ByteBuffer.allocate(SIZE);
        out.put(drv_ver);
        out.put(drv_date);
        out.put(a_conduct_w);
        out.put(a_conduct_val);
        out.put(m_conduct_w);
        out.put(m_conduct_val);
        out.put(b_modulate_w);
        out.put(b_modulate_val);
        out.put(card_buffer_w);
        out.put(card_buffer_val);
        out.put(wait_retry_limit_w);
        out.put(wait_retry_limit_val);
        out.put(card_type_check_w);
        out.put(card_type_check_val);
        out.put(card_RxThreshold_w);
        out.put(card_RxThreshold_val);
        out.put(f_modulate_w);
        out.put(f_modulate_val);
        out.put(a_modulate_w);
        out.put(a_modulate_val);
        out.put(a_card_RxThreshold_w);
        out.put(a_card_RxThreshold_val);
        out.put(a_card_antenna_gain_w);
        out.put(a_card_antenna_gain_val);
        out.put(b_card_antenna_gain_w);
        out.put(b_card_antenna_gain_val);
        out.put(f_card_antenna_gain_w);
        out.put(f_card_antenna_gain_val);
        out.put(f_card_RxThreshold_w);
        out.put(f_card_RxThreshold_val);
        out.put(reserved);
        // array() returns the whole backing array of SIZE bytes, whatever the buffer's position.
        return out.array();
    }

    public void serialFromBuffer(byte[] buffer) {
        // wrap uses the caller's array as it is. A buffer shorter than SIZE makes a get throw
        // BufferUnderflowException partway, with the fields read before that point already
        // overwritten. Bytes past SIZE are ignored.
        ByteBuffer in = ByteBuffer.wrap(buffer);
        // get(byte[]) fills the existing array to its own length, so drv_ver takes exactly 16
        // bytes only while it still holds its initial 16-byte array.
        in.get(drv_ver);
        in.get(drv_date);
        a_conduct_w = in.get();
        a_conduct_val = in.get();
        m_conduct_w = in.get();
        m_conduct_val = in.get();
        b_modulate_w = in.get();
        b_modulate_val = in.get();
        card_buffer_w = in.get();
        card_buffer_val = in.get();
        wait_retry_limit_w = in.get();
        wait_retry_limit_val = in.get();
        card_type_check_w = in.get();
        card_type_check_val = in.get();
        card_RxThreshold_w = in.get();
        card_RxThreshold_val = in.get();
        f_modulate_w = in.get();
        f_modulate_val = in.get();
        a_modulate_w = in.get();
        a_modulate_val = in.get();
        a_card_RxThreshold_w = in.get();
        a_card_RxThreshold_val = in.get();
        a_card_antenna_gain_w = in.get();
        a_card_antenna_gain_val = in.get();
        b_card_antenna_gain_w = in.get();
        b_card_antenna_gain_val = in.get();
        f_card_antenna_gain_w = in.get();
        f_card_antenna_gain_val = in.get();
        f_card_RxThreshold_w = in.get();
        f_card_RxThreshold_val = in.get();
        in.get(reserved);
    }
}

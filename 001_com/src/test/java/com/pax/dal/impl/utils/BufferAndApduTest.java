/*
 * Checks the byte rules under the card and comm code. RingBuffer is tested for capacity and
 * wrap-around, and ApduUtils for parsing raw command APDUs into APDU_SEND and packing responses.
 * PosApiUtils is tested for copying DAL entities into fixed-size API structs, which cuts long
 * input and right-aligns short key material. Arrays come from seq(), so each byte's expected
 * position can be read straight off its value.
 */
package com.pax.dal.impl.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pax.api.model.APDU_RESP;
import com.pax.api.model.APDU_SEND;
import com.pax.api.model.RSA_PINKEY;
import com.pax.api.model.ST_RSA_KEY;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.entity.RSAKeyInfo;
import com.pax.dal.entity.RSAPinKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** RingBuffer, ApduUtils and PosApiUtils: the byte rules the card and comm code rest on. */
@RunWith(RobolectricTestRunner.class) // RingBuffer logs through android.util.Log
public class BufferAndApduTest {

    /**
     * Each value is from+i cast to byte, so counts past 255 wrap: seq(0, 300)[256] is 0 again.
     */
    private static byte[] seq(int from, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    @Test
    public void ringBufferKeepsOneSlotFreeAndWraps() {
        RingBuffer ring = new RingBuffer(8);
        // write returns how many bytes it took: 7 of the 10 offered into a buffer of size 8.
        assertEquals(7, ring.write(seq(0, 10), 10));          // size 8 holds 7
        assertArrayEquals(seq(0, 7), ring.read());
        assertEquals(0, ring.available());

        ring.reset();
        // Writing six and reading six moves both positions to slot 6, so the next write has to
        // cross the end of the array.
        ring.write(seq(0, 6), 6);
        ring.read(new byte[6], 0, 6);
        assertEquals(5, ring.write(seq(10, 5), 5));           // slots 6,7,0,1,2
        byte[] out = new byte[4];
        // Reading into a caller array returns the count copied; the no-argument read then returns
        // only the one byte still held.
        assertEquals(4, ring.read(out, 0, 4));
        assertArrayEquals(seq(10, 4), out);
        assertArrayEquals(seq(14, 1), ring.read());
        ring.write(seq(0, 3), 3);
        // reset discards the three unread bytes just written.
        ring.reset();
        assertEquals(0, ring.available());
    }

    @Test
    public void apduParsingAndResponse() {
        // Header 00 A4 04 00, Lc 2, data 3F 00, Le 00: the parser takes four command bytes, two
        // data bytes, and reads the final zero as 256.
        APDU_SEND s = ApduUtils.getApduSend(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00, 0x00});
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}, s.Command);
        assertEquals(2, s.Lc);
        assertEquals(256, s.Le);                               // Le 0 means 256
        // DataIn is a fixed 512-byte array; bytes past Lc stay zero, which is why the third byte
        // is 00.
        assertEquals(512, s.DataIn.length);
        assertArrayEquals(new byte[]{0x3F, 0x00, 0x00}, Arrays.copyOf(s.DataIn, 3));

        // With exactly five bytes the fifth is Le (0x10 = 16) and there is no data, so Lc is 0.
        APDU_SEND leOnly = ApduUtils.getApduSend(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 0x10});
        assertEquals(0, leOnly.Lc);
        assertEquals(16, leOnly.Le);
        // Lc says 5 data bytes but only 2 follow, so parsing gives null; the same happens below
        // for input shorter than the four-byte header.
        assertNull(ApduUtils.getApduSend(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x05, 0x01, 0x02}));
        assertNull(ApduUtils.getApduSend(new byte[]{0x00, (byte) 0xA4}));

        APDU_RESP r = new APDU_RESP();
        r.LenOut = 2;
        r.DataOut[0] = 0x6F;
        r.DataOut[1] = 0x01;
        r.SWA = (byte) 0x90;
        // The response is LenOut bytes of DataOut followed by SWA and SWB; SWB is never set, so it
        // stays 00, giving 6F 01 90 00.
        assertArrayEquals(new byte[]{0x6F, 0x01, (byte) 0x90, 0x00}, ApduUtils.getApduReponseData(r));
        r.LenOut = 0;
        assertEquals(0, PosApiUtils.toApduRespInfo(r).getDataOut().length);
    }

    @Test
    public void posApiConversionsTruncateAndAlign() {
        // A null entity converts to null.
        assertNull(PosApiUtils.toApdu_send(null));
        ApduSendInfo info = new ApduSendInfo();
        info.setCommand(seq(1, 6));
        info.setDataIn(seq(0, 600));
        info.setLc(0x10005);
        APDU_SEND send = PosApiUtils.toApdu_send(info);
        // The six-byte command is cut to its first four bytes, and the 600 data bytes to the
        // struct's 512.
        assertArrayEquals(seq(1, 4), send.Command);
        assertArrayEquals(Arrays.copyOf(seq(0, 600), 512), send.DataIn);
        // 0x10005 cast to short keeps the low 16 bits, 0x0005.
        assertEquals(5, send.Lc);                              // narrowed to short

        RSAPinKey pin = new RSAPinKey();
        pin.setModulus(seq(1, 128));
        pin.setExponent(new byte[]{1, 0, 1});
        pin.setIccRandom(seq(0, 10));
        RSA_PINKEY pk = PosApiUtils.toRsa_pinkey(pin);
        // A 128-byte modulus is right-aligned in the 256-byte field, filling indexes 128 to 255
        // and leaving the front zero.
        assertArrayEquals(seq(1, 128), Arrays.copyOfRange(pk.mod, 128, 256));
        // The three-byte exponent is right-aligned in four bytes, so it gains one leading zero.
        assertArrayEquals(new byte[]{0, 1, 0, 1}, pk.exp);
        // The ICC random is cut to 8 bytes, and iccrandomlen reports 8, not the 10 supplied.
        assertArrayEquals(seq(0, 8), pk.iccrandom);
        assertEquals(8, pk.iccrandomlen);
        pin.setModulus(seq(0, 300));
        // A 300-byte modulus keeps its first 256 bytes; the cut is at the end, not the start.
        assertArrayEquals(seq(0, 256), PosApiUtils.toRsa_pinkey(pin).mod);

        RSAKeyInfo key = new RSAKeyInfo();
        key.setModulus(seq(0, 256));
        key.setExponent(new byte[]{3});
        key.setKeyInfo(seq(0, 200));
        ST_RSA_KEY st = PosApiUtils.toSt_rsa_key(key);
        // ST_RSA_KEY uses 512-byte fields, so a 256-byte modulus sits at offset 256 and a one-byte
        // exponent at index 511.
        assertArrayEquals(seq(0, 256), Arrays.copyOfRange(st.aucModulus, 256, 512));
        assertEquals(3, st.aucExponent[511]);
        // The 200-byte key info is cut to the 128 bytes the struct holds.
        assertArrayEquals(seq(0, 128), st.aucKeyInfo);
    }
}

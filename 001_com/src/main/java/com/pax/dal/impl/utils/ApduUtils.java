/*
 * Parses a raw command APDU byte array into an APDU_SEND, and flattens an APDU_RESP back into
 * bytes with the two status bytes appended. Both methods are static and share no state.
 */
package com.pax.dal.impl.utils;

import com.pax.api.model.APDU_RESP;
import com.pax.api.model.APDU_SEND;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ApduUtils {

    public static APDU_SEND getApduSend(byte[] send) {
        byte[] command = new byte[4];
        byte[] dataIn = null;
        short lc = 0;
        short le = 0;
        ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(send);
        try {
            // The 4-byte header is required; input shorter than 4 bytes gives null.
            if (byteArrayIn.read(command) != command.length) {
                return null;
            }
            int remaining = byteArrayIn.available();
            // With two or more bytes after the header, the first is Lc, then Lc data bytes, then
            // an optional Le; e.g. 9 bytes in total gives Lc 3, three data bytes and one Le byte.
            if (remaining >= 2) {
                lc = (short) byteArrayIn.read();
                dataIn = new byte[lc];
                if (byteArrayIn.read(dataIn) != dataIn.length) {
                    return null;
                }
                if (byteArrayIn.available() > 0) {
                    le = (short) byteArrayIn.read();
                    // An Le byte of 0 stands for 256.
                    if (le == 0) {
                        le = 256;
                    }
                }
            } else if (remaining == 1) {
                // A single byte after the header is read as Le alone, with no data.
                le = (short) byteArrayIn.read();
                if (le == 0) {
                    le = 256;
                    dataIn = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Data goes into a fixed 512-byte field; with only a header, lc and le stay 0 and the
        // field stays zeroed.
        byte[] data = new byte[512];
        if (dataIn != null) {
            System.arraycopy(dataIn, 0, data, 0, dataIn.length);
        }
        return new APDU_SEND(command, data, lc, le);
    }

    public static byte[] getApduReponseData(APDU_RESP resp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is the first LenOut bytes of DataOut followed by SWA and SWB, so LenOut 2 gives
        // four bytes; when LenOut is 0 only the two status bytes are returned.
        if (resp.LenOut > 0) {
            try {
                byte[] dataOut = new byte[resp.LenOut];
                System.arraycopy(resp.DataOut, 0, dataOut, 0, resp.LenOut);
                out.write(dataOut);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // write(int) keeps only the low byte of each status value.
        out.write(resp.SWA);
        out.write(resp.SWB);
        return out.toByteArray();
    }
}

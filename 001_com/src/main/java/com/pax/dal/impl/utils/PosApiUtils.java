/*
 * Converts between the dal entity classes and the com.pax.api model structs for APDU commands,
 * APDU responses, RSA PIN keys and RSA keys. Each copy into a fixed struct field is clamped to
 * that field's size, so longer input is truncated instead of overflowing. A null or empty source
 * array is skipped, which leaves the struct's default contents in place. Only toApdu_send checks
 * its argument for null.
 */
package com.pax.dal.impl.utils;

import com.pax.api.model.APDU_RESP;
import com.pax.api.model.APDU_SEND;
import com.pax.api.model.RSA_PINKEY;
import com.pax.api.model.ST_RSA_KEY;
import com.pax.dal.entity.ApduRespInfo;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.entity.RSAKeyInfo;
import com.pax.dal.entity.RSAPinKey;

public class PosApiUtils {

    public static APDU_SEND toApdu_send(ApduSendInfo sendInfo) {
        if (sendInfo == null) {
            return null;
        }

        APDU_SEND send = new APDU_SEND();
        // At most the first 4 command bytes are copied.
        if (sendInfo.getCommand() != null && sendInfo.getCommand().length > 0) {
            System.arraycopy(sendInfo.getCommand(),
                    0, send.Command, 0, sendInfo.getCommand().length > 4 ? 4 : sendInfo.getCommand().length);
        }

        // Data is capped at 512 bytes; Lc and Le are taken as given, not derived from the data
        // length, so they can differ from it.
        if (sendInfo.getDataIn() != null && sendInfo.getDataIn().length > 0) {
            System.arraycopy(sendInfo.getDataIn(),
                    0, send.DataIn, 0, sendInfo.getDataIn().length > 512 ? 512 : sendInfo.getDataIn().length);
        }
        // The int-to-short casts keep only the low 16 bits.
        send.Lc = (short) sendInfo.getLc();
        send.Le = (short) sendInfo.getLe();
        return send;
    }

    public static ApduRespInfo toApduRespInfo(APDU_RESP resp) {
        // LenOut 0 yields an empty array rather than null, so callers can always read its length.
        byte[] dataOut = new byte[0];
        if (resp.LenOut != 0) {
            dataOut = new byte[resp.LenOut];
            System.arraycopy(resp.DataOut, 0, dataOut, 0, resp.LenOut);
        }
        ApduRespInfo ret = new ApduRespInfo();
        ret.setDataOut(dataOut);
        ret.setLenOut(resp.LenOut);
        ret.setSwA(resp.SWA);
        ret.setSwB(resp.SWB);
        return ret;
    }

    public static RSA_PINKEY toRsa_pinkey(RSAPinKey pinKey) {
        RSA_PINKEY rsa_PINKEY = new RSA_PINKEY();
        // modlen comes from the entity's own field, not from the length of the modulus array.
        rsa_PINKEY.modlen = pinKey.getModulusLen();
        if (!(pinKey.getModulus() == null || pinKey.getModulus().length == 0)) {
            // The modulus is right-aligned in a 256-byte field: a 128-byte modulus fills offsets
            // 128 to 255 and the leading bytes are untouched; longer input keeps its first 256
            // bytes.
            System.arraycopy(pinKey.getModulus(), 0,
                    rsa_PINKEY.mod, 256 - (pinKey.getModulus().length > 256 ? 256 : pinKey.getModulus().length),
                    pinKey.getModulus().length > 256 ? 256 : pinKey.getModulus().length);
        }
        if (!(pinKey.getExponent() == null || pinKey.getExponent().length == 0)) {
            // The exponent is right-aligned in 4 bytes, so the 3 bytes 01 00 01 land at offsets 1
            // to 3.
            System.arraycopy(pinKey.getExponent(), 0,
                    rsa_PINKEY.exp, 4 - (pinKey.getExponent().length > 4 ? 4 : pinKey.getExponent().length),
                    pinKey.getExponent().length > 4 ? 4 : pinKey.getExponent().length);
        }
        if (!(pinKey.getIccRandom() == null || pinKey.getIccRandom().length == 0)) {
            // The ICC random is left-aligned and capped at 8 bytes; iccrandomlen is set only when
            // a random is given, and it matches the number of bytes copied.
            System.arraycopy(pinKey.getIccRandom(), 0,
                    rsa_PINKEY.iccrandom, 0, pinKey.getIccRandom().length > 8 ? 8 : pinKey.getIccRandom().length);
            rsa_PINKEY.iccrandomlen = (byte) (pinKey.getIccRandom().length > 8 ? 8 : pinKey.getIccRandom().length);
        }
        return rsa_PINKEY;
    }

    public static ST_RSA_KEY toSt_rsa_key(RSAKeyInfo keyInfo) {
        ST_RSA_KEY st_rsa_key = new ST_RSA_KEY();
        // Both length fields are copied as given from the entity rather than computed from the
        // arrays.
        st_rsa_key.iModulusLen = keyInfo.getModulusLen();
        if (!(keyInfo.getModulus() == null || keyInfo.getModulus().length == 0)) {
            // Modulus and exponent are each right-aligned in 512-byte fields: a 256-byte modulus
            // starts at offset 256 and a 3-byte exponent at offset 509.
            System.arraycopy(keyInfo.getModulus(), 0,
                    st_rsa_key.aucModulus, 512 - (keyInfo.getModulus().length > 512 ? 512 : keyInfo.getModulus().length),
                    keyInfo.getModulus().length > 512 ? 512 : keyInfo.getModulus().length);
        }
        st_rsa_key.iExponentLen = keyInfo.getExponentLen();
        if (!(keyInfo.getExponent() == null || keyInfo.getExponent().length == 0)) {
            System.arraycopy(keyInfo.getExponent(), 0,
                    st_rsa_key.aucExponent, 512 - (keyInfo.getExponent().length > 512 ? 512 : keyInfo.getExponent().length),
                    keyInfo.getExponent().length > 512 ? 512 : keyInfo.getExponent().length);
        }
        if (!(keyInfo.getKeyInfo() == null || keyInfo.getKeyInfo().length == 0)) {
            // Key info is left-aligned and capped at 128 bytes.
            System.arraycopy(keyInfo.getKeyInfo(), 0,
                    st_rsa_key.aucKeyInfo, 0, keyInfo.getKeyInfo().length > 128 ? 128 : keyInfo.getKeyInfo().length);
        }
        return st_rsa_key;
    }
}

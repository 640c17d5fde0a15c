package pax.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Stand-in for the terminal's PED (PIN entry device): its secure key store and crypto engine.
 * One instance is the internal PED (under com.pax.api.PedManager); ExternalPinpad holds another
 * one at the far end of the PINPAD serial port. Keys are kept by type and index as they are
 * written (in the clear, under their parent key, or as a DUKPT initial key with its KSN) and every
 * answer is computed from them: DES/DESede/AES and RSA with the JDK, SM2/SM3/SM4 with BouncyCastle,
 * MAC (CBC, XOR and ANSI X9.19), ISO 9564 PIN blocks (format 0; format 4 for SM4) and ANSI X9.24
 * DUKPT. The PIN comes from PedKeypad. Failures throw PedError with the PED's error code.
 */
public final class PedEngine {

    /** A PED error code (internal PED numbering, -3xx). */
    public static class PedError extends RuntimeException {
        public final int code;

        public PedError(int code) {
            super("PED error " + code);
            this.code = code;
        }
    }

    public static final int NO_KEY = -301;
    public static final int KEYIDX = -302;
    public static final int NO_PIN_INPUT = -305;
    public static final int INPUT_CANCEL = -306;
    public static final int KEY_TYPE = -310;
    public static final int KEY_LEN = -314;
    public static final int INPUT_TIMEOUT = -315;
    public static final int PARAM_NULL = -319;
    public static final int DUKPT_OVERFLOW = -324;
    public static final int KCV_CHECK_FAIL = -325;
    public static final int SRCKEY_TYPE = -326;
    public static final int UNSPT_CMD = -327;
    public static final int DATA_LEN = -314;

    /** Key kinds of the store. The internal PED takes them as EPedKeyType codes. */
    public static final int TLK = 1, TMK = 2, TPK = 3, TAK = 4, TDK = 5, TIK = 6, TAESK = 7,
            SM4_TMK = 8, SM4_TPK = 9, SM4_TAK = 10, SM4_TDK = 11;

    private static final PedEngine INTERNAL = new PedEngine("PED stand-in 1.0");

    static {
        INTERNAL.announcesKeys = true;
    }

    /** The terminal's own PED. */
    public static PedEngine getInternal() {
        return INTERNAL;
    }

    private final String version;
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Map<Integer, byte[]> dukptKey = new HashMap<>();
    private final Map<Integer, byte[]> dukptKsn = new HashMap<>();
    private final Map<Integer, BigInteger[]> rsaKeys = new HashMap<>();
    private final Map<Integer, byte[]> rsaKeyInfo = new HashMap<>();
    private final Map<Integer, byte[]> sm2Pub = new HashMap<>();
    private final Map<Integer, byte[]> sm2Pvt = new HashMap<>();
    private final SM3Digest sm3 = new SM3Digest();
    private int keyboardLayout;
    private int functionKey;
    private int intervalMs;
    /** The internal PED tells apps of each key pressed during PIN entry (a digit shows as '*'). */
    private boolean announcesKeys;

    public PedEngine(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /** Forgets every key. */
    public synchronized void erase() {
        keys.clear();
        dukptKey.clear();
        dukptKsn.clear();
        rsaKeys.clear();
        rsaKeyInfo.clear();
        sm2Pub.clear();
        sm2Pvt.clear();
    }

    public synchronized void setKeyboardLayout(int mode) {
        keyboardLayout = mode;
    }

    public synchronized void setFunctionKey(int mode) {
        functionKey = mode;
    }

    public synchronized void setInterval(int ms) {
        intervalMs = ms;
    }

    // ---- the key store ----

    private static int slot(int kind, int index) {
        return (kind << 8) | (index & 0xFF);
    }

    private static boolean isSm4(int kind) {
        return kind >= SM4_TMK;
    }

    public synchronized byte[] key(int kind, int index) {
        byte[] k = keys.get(slot(kind, index));
        if (k == null) {
            throw new PedError(NO_KEY);
        }
        return k;
    }

    /**
     * Writes a key. Index 0 of the source means the value comes in the clear; otherwise it is
     * enciphered (ECB) under the source key and is deciphered here. A non-null check value must
     * equal the first bytes of the new key's KCV (the key enciphering eight zero bytes).
     */
    public synchronized void writeKey(int srcKind, int srcIndex, int dstKind, int dstIndex, byte[] value,
                                      byte[] kcv) {
        if (value == null) {
            throw new PedError(PARAM_NULL);
        }
        if (dstIndex <= 0 && dstKind != TLK) {
            throw new PedError(KEYIDX);
        }
        byte[] clear = value;
        if (srcIndex != 0) {
            if (isSm4(dstKind) != isSm4(srcKind)) {
                throw new PedError(SRCKEY_TYPE);
            }
            clear = ecb(srcKind, key(srcKind, srcIndex), value, false);
        }
        checkLength(dstKind, clear.length);
        if (kcv != null && kcv.length > 0) {
            byte[] mine = kcv(dstKind, clear, new byte[isSm4(dstKind) || dstKind == TAESK ? 16 : 8]);
            if (kcv.length > mine.length || !Arrays.equals(Arrays.copyOf(mine, kcv.length), kcv)) {
                throw new PedError(KCV_CHECK_FAIL);
            }
        }
        keys.put(slot(dstKind, dstIndex), clear.clone());
    }

    private static void checkLength(int kind, int len) {
        boolean ok;
        if (kind == TAESK) {
            ok = len == 16 || len == 24 || len == 32;
        } else if (isSm4(kind)) {
            ok = len == 16;
        } else {
            ok = len == 8 || len == 16 || len == 24;
        }
        if (!ok) {
            throw new PedError(KEY_LEN);
        }
    }

    /** The check value of a stored key: the key enciphering data (ECB). */
    public synchronized byte[] kcv(int kind, int index, byte[] data) {
        return kcv(kind, key(kind, index), data);
    }

    private static byte[] kcv(int kind, byte[] key, byte[] data) {
        int block = isSm4(kind) || kind == TAESK ? 16 : 8;
        if (data == null || data.length == 0) {
            data = new byte[block];
        }
        return ecb(kind, key, pad(data, block), true);
    }

    // ---- ciphers ----

    /** ECB with the cipher the key kind names: DES for 8-byte keys, DESede, AES or SM4. */
    public static byte[] ecb(int kind, byte[] key, byte[] data, boolean encrypt) {
        if (isSm4(kind)) {
            return sm4(key, data, null, encrypt);
        }
        if (kind == TAESK) {
            return jdk("AES/ECB/NoPadding", new SecretKeySpec(key, "AES"), null, data, encrypt);
        }
        return des(key, data, encrypt);
    }

    public static byte[] des(byte[] key, byte[] data, boolean encrypt) {
        if (data.length % 8 != 0) {
            throw new PedError(DATA_LEN);
        }
        if (key.length == 8) {
            return jdk("DES/ECB/NoPadding", new SecretKeySpec(key, "DES"), null, data, encrypt);
        }
        byte[] k24 = key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
        return jdk("DESede/ECB/NoPadding", new SecretKeySpec(k24, "DESede"), null, data, encrypt);
    }

    private static byte[] jdk(String transformation, SecretKeySpec key, byte[] iv, byte[] data, boolean encrypt) {
        try {
            Cipher c = Cipher.getInstance(transformation);
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null) {
                c.init(mode, key);
            } else {
                c.init(mode, key, new IvParameterSpec(iv));
            }
            return c.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new PedError(DATA_LEN);
        }
    }

    /** TDK cipher: ECB, 0 deciphers and 1 enciphers. */
    public synchronized byte[] calcDes(int index, byte[] data, int mode) {
        if (data == null) {
            throw new PedError(PARAM_NULL);
        }
        return des(key(TDK, index), data, mode == 1);
    }

    /** AES with the TAESK key: 0/1 ECB, 2/3 CBC, 4/5 OFB; odd modes encipher. */
    public synchronized byte[] calcAes(int index, byte[] data, byte[] iv, int mode) {
        if (data == null || data.length % 16 != 0) {
            throw new PedError(DATA_LEN);
        }
        SecretKeySpec k = new SecretKeySpec(key(TAESK, index), "AES");
        boolean enc = (mode & 1) == 1;
        byte[] v = iv == null ? new byte[16] : Arrays.copyOf(iv, 16);
        switch (mode) {
            case 0:
            case 1:
                return jdk("AES/ECB/NoPadding", k, null, data, enc);
            case 2:
            case 3:
                return jdk("AES/CBC/NoPadding", k, v, data, enc);
            case 4:
            case 5:
                return jdk("AES/OFB/NoPadding", k, v, data, enc);
            default:
                throw new PedError(UNSPT_CMD);
        }
    }

    /** SM4 with the SM4_TDK key: 0/1 ECB, 2/3 CBC; odd modes encipher. */
    public synchronized byte[] calcSm4(int index, byte[] data, byte[] iv, int mode) {
        if (data == null || data.length % 16 != 0) {
            throw new PedError(DATA_LEN);
        }
        if (mode < 0 || mode > 3) {
            throw new PedError(UNSPT_CMD);
        }
        return sm4(key(SM4_TDK, index), data, mode >= 2 ? (iv == null ? new byte[16] : iv) : null, (mode & 1) == 1);
    }

    public static byte[] sm4(byte[] key, byte[] data, byte[] iv, boolean encrypt) {
        if (data.length % 16 != 0) {
            throw new PedError(DATA_LEN);
        }
        SM4Engine e = new SM4Engine();
        e.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        byte[] chain = iv == null ? null : Arrays.copyOf(iv, 16);
        for (int off = 0; off < data.length; off += 16) {
            byte[] in = Arrays.copyOfRange(data, off, off + 16);
            if (chain != null && encrypt) {
                in = xor(in, chain);
            }
            byte[] blk = new byte[16];
            e.processBlock(in, 0, blk, 0);
            if (chain != null) {
                if (encrypt) {
                    chain = blk;
                } else {
                    blk = xor(blk, chain);
                    chain = Arrays.copyOfRange(data, off, off + 16);
                }
            }
            System.arraycopy(blk, 0, out, off, 16);
        }
        return out;
    }

    // ---- MAC ----

    /**
     * MAC over data padded with zeros to whole 8-byte blocks: mode 0 CBC with the whole key (ANSI
     * X9.9), mode 1 all blocks XORed then enciphered once, mode 2 ANSI X9.19 (single DES with the
     * left half, the last block finished with the whole key).
     */
    public static byte[] mac(byte[] key, byte[] data, int mode) {
        byte[] d = pad(data, 8);
        byte[] acc = new byte[8];
        switch (mode) {
            case 0:
                for (int off = 0; off < d.length; off += 8) {
                    acc = des(key, xor(acc, Arrays.copyOfRange(d, off, off + 8)), true);
                }
                return acc;
            case 1:
                for (int off = 0; off < d.length; off += 8) {
                    acc = xor(acc, Arrays.copyOfRange(d, off, off + 8));
                }
                return des(key, acc, true);
            case 2:
                byte[] left = Arrays.copyOf(key, 8);
                for (int off = 0; off < d.length - 8; off += 8) {
                    acc = des(left, xor(acc, Arrays.copyOfRange(d, off, off + 8)), true);
                }
                return des(key, xor(acc, Arrays.copyOfRange(d, d.length - 8, d.length)), true);
            default:
                throw new PedError(UNSPT_CMD);
        }
    }

    public synchronized byte[] getMac(int index, byte[] data, int mode) {
        if (data == null) {
            throw new PedError(PARAM_NULL);
        }
        return mac(key(TAK, index), data, mode);
    }

    /** SM4 CBC-MAC with the SM4_TAK key over data padded with zeros to 16-byte blocks. */
    public synchronized byte[] getMacSm4(int index, byte[] data, byte[] iv) {
        byte[] enc = sm4(key(SM4_TAK, index), pad(data, 16), iv == null ? new byte[16] : iv, true);
        return Arrays.copyOfRange(enc, enc.length - 16, enc.length);
    }

    // ---- PIN ----

    /**
     * Takes a PIN from the keypad. expLens is the comma-separated list of allowed lengths ("0,4,6");
     * ENTER with no digits gives NO_PIN_INPUT when 0 is allowed, CANCEL gives INPUT_CANCEL, no key
     * within timeoutMs gives INPUT_TIMEOUT.
     */
    public String enterPin(String expLens, int timeoutMs) {
        java.util.Set<Integer> allowed = new java.util.HashSet<>();
        for (String s : (expLens == null ? "4,5,6,7,8,9,10,11,12" : expLens).split(",")) {
            if (!s.trim().isEmpty()) {
                allowed.add(Integer.parseInt(s.trim()));
            }
        }
        int max = 0;
        for (int n : allowed) {
            max = Math.max(max, n);
        }
        StringBuilder pin = new StringBuilder();
        announce("PIN_START", 0);
        while (true) {
            int key = PedKeypad.nextKey(timeoutMs <= 0 ? 120000 : timeoutMs);
            if (key >= 0) {
                announce("PIN_CONTENT", key >= '0' && key <= '9' ? '*' : key);
            }
            if (key < 0) {
                announce("PIN_END", 0);
                throw new PedError(INPUT_TIMEOUT);
            } else if (key == PedKeypad.CANCEL) {
                announce("PIN_END", 0);
                throw new PedError(INPUT_CANCEL);
            } else if (key == PedKeypad.CLEAR) {
                pin.setLength(0);
            } else if (key == PedKeypad.ENTER) {
                if (pin.length() == 0 && allowed.contains(0)) {
                    announce("PIN_END", 0);
                    throw new PedError(NO_PIN_INPUT);
                }
                if (allowed.contains(pin.length())) {
                    announce("PIN_END", 0);
                    return pin.toString();
                }
            } else if (key >= '0' && key <= '9' && pin.length() < max) {
                pin.append((char) key);
            }
        }
    }

    /** Broadcasts "com.pax.intent.action.PINPEDEVENT" with status and, for a key, its byte as data. */
    private void announce(String status, int key) {
        android.app.Application app = announcesKeys ? android.app.ActivityThread.currentApplication() : null;
        if (app != null) {
            app.sendBroadcast(new android.content.Intent("com.pax.intent.action.PINPEDEVENT")
                    .putExtra("status", status).putExtra("data", (byte) key));
        }
    }

    /** The 16 digits of the ISO 9564 PAN field: given as 16 ASCII digits ("0000" + 12 PAN digits). */
    private static byte[] panField(byte[] dataIn, int nibbles) {
        if (dataIn == null || dataIn.length < nibbles) {
            throw new PedError(DATA_LEN);
        }
        return hex(new String(dataIn, 0, nibbles, java.nio.charset.StandardCharsets.US_ASCII));
    }

    /** ISO 9564 format 0: (0 | N | PIN | F...) XOR (0000 | 12 PAN digits). */
    public static byte[] isoFormat0(String pin, byte[] pan16Ascii) {
        StringBuilder sb = new StringBuilder("0").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
        while (sb.length() < 16) {
            sb.append('F');
        }
        return xor(hex(sb.toString()), panField(pan16Ascii, 16));
    }

    /** PIN block of the TPK (ISO 9564 format 0). */
    public byte[] pinBlock(int index, String expLens, byte[] dataIn, int timeoutMs) {
        byte[] tpk;
        synchronized (this) {
            tpk = key(TPK, index);
        }
        String pin = enterPin(expLens, timeoutMs);
        return des(tpk, isoFormat0(pin, dataIn), true);
    }

    /**
     * PIN block of the SM4_TPK, ISO 9564 format 4 (the format for 128-bit block ciphers): the PIN
     * field (4 | N | PIN | A... | random) is enciphered, XORed with the PAN field and enciphered
     * again. dataIn holds the PAN digits in ASCII.
     */
    public byte[] pinBlockSm4(int index, String expLens, byte[] dataIn, int timeoutMs) {
        byte[] key;
        synchronized (this) {
            key = key(SM4_TPK, index);
        }
        if (dataIn == null || dataIn.length == 0) {
            throw new PedError(DATA_LEN);
        }
        String pin = enterPin(expLens, timeoutMs);
        StringBuilder pf = new StringBuilder("4").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
        while (pf.length() < 16) {
            pf.append('A');
        }
        byte[] rnd = new byte[8];
        new SecureRandom().nextBytes(rnd);
        byte[] pinField = concat(hex(pf.toString()), rnd);
        String pan = new String(dataIn, java.nio.charset.StandardCharsets.US_ASCII);
        StringBuilder af = new StringBuilder().append(Math.max(0, pan.length() - 12)).append(pan);
        while (af.length() < 32) {
            af.append('0');
        }
        byte[] a = sm4(key, pinField, null, true);
        return sm4(key, xor(a, hex(af.substring(0, 32))), null, true);
    }

    // ---- DUKPT (ANSI X9.24) ----

    private static final byte[] C0 = hex("C0C0C0C000000000C0C0C0C000000000");
    private static final byte[] PIN_VARIANT = hex("00000000000000FF00000000000000FF");
    private static final byte[] MAC_VARIANT = hex("000000000000FF00000000000000FF00");
    private static final byte[] DATA_REQ_VARIANT = hex("0000000000FF00000000000000FF0000");
    private static final byte[] DATA_RESP_VARIANT = hex("000000FF00000000000000FF00000000");

    /** Writes a DUKPT initial key (in the clear, or under the TLK srcIndex) and its 10-byte KSN. */
    public synchronized void writeTik(int group, int srcIndex, byte[] value, byte[] ksn, byte[] kcv) {
        if (value == null || ksn == null) {
            throw new PedError(PARAM_NULL);
        }
        byte[] clear = srcIndex == 0 ? value : des(key(TLK, srcIndex), value, false);
        if (clear.length != 16 || ksn.length != 10) {
            throw new PedError(KEY_LEN);
        }
        if (kcv != null && kcv.length > 0 && !Arrays.equals(Arrays.copyOf(des(clear, new byte[8], true), kcv.length), kcv)) {
            throw new PedError(KCV_CHECK_FAIL);
        }
        dukptKey.put(group & 0xFF, clear.clone());
        dukptKsn.put(group & 0xFF, ksn.clone());
    }

    public synchronized byte[] getKsn(int group) {
        byte[] ksn = dukptKsn.get(group & 0xFF);
        if (ksn == null) {
            throw new PedError(NO_KEY);
        }
        return ksn.clone();
    }

    /** Next transaction counter with at most ten one bits (ANSI X9.24). */
    public synchronized void increaseKsn(int group) {
        byte[] ksn = getKsn(group);
        int counter = ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
        counter++;
        while (Integer.bitCount(counter) > 10) {
            counter += Integer.lowestOneBit(counter);
        }
        if (counter >= 0x200000) {
            throw new PedError(DUKPT_OVERFLOW);
        }
        ksn[7] = (byte) ((ksn[7] & 0xE0) | (counter >> 16));
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        dukptKsn.put(group & 0xFF, ksn);
    }

    /** The current transaction key: the initial key run through the counter's bits (X9.24). */
    public synchronized byte[] dukptSessionKey(int group) {
        byte[] ipek = dukptKey.get(group & 0xFF);
        if (ipek == null) {
            throw new PedError(NO_KEY);
        }
        return deriveKey(ipek, getKsn(group));
    }

    /** Derives the transaction key of ksn from an initial key (the non-reversible key generation). */
    public static byte[] deriveKey(byte[] ipek, byte[] ksn) {
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        int counter = ((reg[5] & 0x1F) << 16) | ((reg[6] & 0xFF) << 8) | (reg[7] & 0xFF);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        byte[] key = ipek.clone();
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = nonReversible(key, reg);
            }
        }
        return key;
    }

    private static byte[] nonReversible(byte[] key, byte[] reg) {
        byte[] right = half(key, reg);
        byte[] left = half(xor(key, C0), reg);
        return concat(left, right);
    }

    private static byte[] half(byte[] key, byte[] reg) {
        byte[] kl = Arrays.copyOf(key, 8);
        byte[] kr = Arrays.copyOfRange(key, 8, 16);
        return xor(des(kl, xor(reg, kr), true), kr);
    }

    /** DUKPT PIN block (ISO 9564 format 0 under the PIN variant); inc first moves the KSN on. */
    public byte[] dukptPin(int group, String expLens, byte[] dataIn, int timeoutMs, boolean inc) {
        if (inc) {
            increaseKsn(group);
        }
        byte[] key = xor(dukptSessionKey(group), PIN_VARIANT);
        String pin = enterPin(expLens, timeoutMs);
        return des(key, isoFormat0(pin, dataIn), true);
    }

    /** DUKPT MAC under the MAC request variant, modes as in mac(). */
    public synchronized byte[] dukptMac(int group, byte[] data, int mode) {
        return mac(xor(dukptSessionKey(group), MAC_VARIANT), data, mode);
    }

    /**
     * DUKPT data cipher: variant 0 request, 1 response; the variant key enciphers itself into the
     * data key (X9.24). Modes 0/1 ECB, 2/3 CBC; odd modes encipher.
     */
    public synchronized byte[] dukptDes(int group, int variant, byte[] iv, byte[] data, int mode) {
        if (data == null || data.length % 8 != 0) {
            throw new PedError(DATA_LEN);
        }
        byte[] v = xor(dukptSessionKey(group), variant == 0 ? DATA_REQ_VARIANT : DATA_RESP_VARIANT);
        byte[] k = concat(des(v, Arrays.copyOf(v, 8), true), des(v, Arrays.copyOfRange(v, 8, 16), true));
        boolean enc = (mode & 1) == 1;
        if (mode == 0 || mode == 1) {
            return des(k, data, enc);
        }
        if (mode != 2 && mode != 3) {
            throw new PedError(UNSPT_CMD);
        }
        byte[] chain = iv == null ? new byte[8] : Arrays.copyOf(iv, 8);
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += 8) {
            byte[] blk = Arrays.copyOfRange(data, off, off + 8);
            byte[] r = enc ? des(k, xor(blk, chain), true) : xor(des(k, blk, false), chain);
            chain = enc ? r : blk;
            System.arraycopy(r, 0, out, off, 8);
        }
        return out;
    }

    // ---- RSA ----

    /** Stores modulus and exponent (big-endian) and the key's info bytes. */
    public synchronized void writeRsa(int index, byte[] modulus, byte[] exponent, byte[] info) {
        rsaKeys.put(index & 0xFF, new BigInteger[]{new BigInteger(1, modulus), new BigInteger(1, exponent)});
        rsaKeyInfo.put(index & 0xFF, info == null ? new byte[0] : info.clone());
    }

    /** {modulus, exponent} of a stored key. */
    public synchronized BigInteger[] readRsa(int index) {
        BigInteger[] k = rsaKeys.get(index & 0xFF);
        if (k == null) {
            throw new PedError(NO_KEY);
        }
        return k;
    }

    public synchronized byte[] rsaInfo(int index) {
        readRsa(index);
        return rsaKeyInfo.get(index & 0xFF).clone();
    }

    /** Raw RSA with the stored key: data^exponent mod modulus, as long as the modulus. */
    public synchronized byte[] rsaRecover(int index, byte[] data) {
        BigInteger[] k = readRsa(index);
        int len = (k[0].bitLength() + 7) / 8;
        BigInteger m = new BigInteger(1, data);
        if (len == 0 || m.compareTo(k[0]) >= 0) {
            throw new PedError(DATA_LEN);
        }
        return fixed(m.modPow(k[1], k[0]), len);
    }

    /**
     * Generates an RSA key: the private key goes to index, its public key to index + 1. A size the
     * generator refuses is KEY_LEN.
     */
    public synchronized void genRsa(int index, int bits, int exponent) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new java.security.spec.RSAKeyGenParameterSpec(bits, BigInteger.valueOf(exponent)));
            KeyPair kp = g.generateKeyPair();
            RSAPrivateCrtKey p = (RSAPrivateCrtKey) kp.getPrivate();
            rsaKeys.put(index & 0xFF, new BigInteger[]{p.getModulus(), p.getPrivateExponent()});
            rsaKeyInfo.put(index & 0xFF, new byte[0]);
            rsaKeys.put((index + 1) & 0xFF, new BigInteger[]{p.getModulus(), p.getPublicExponent()});
            rsaKeyInfo.put((index + 1) & 0xFF, new byte[0]);
        } catch (java.security.GeneralSecurityException | RuntimeException e) {
            throw new PedError(KEY_LEN);
        }
    }

    // ---- SM2 / SM3 ----

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
            SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

    /** Generates an SM2 key pair kept at index; returns {public X||Y (64), private (32)}. */
    public synchronized byte[][] genSm2(int index) {
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(SM2_DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair kp = g.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) kp.getPublic()).getQ().normalize();
        byte[] pub = concat(fixed(q.getAffineXCoord().toBigInteger(), 32), fixed(q.getAffineYCoord().toBigInteger(), 32));
        byte[] pvt = fixed(((ECPrivateKeyParameters) kp.getPrivate()).getD(), 32);
        sm2Pub.put(index & 0xFF, pub);
        sm2Pvt.put(index & 0xFF, pvt);
        return new byte[][]{pub.clone(), pvt.clone()};
    }

    /** Stores an SM2 public (64 bytes X||Y) or private (32 bytes) key. */
    public synchronized void writeSm2(int index, boolean isPrivate, byte[] key) {
        if (key == null || key.length != (isPrivate ? 32 : 64)) {
            throw new PedError(KEY_LEN);
        }
        (isPrivate ? sm2Pvt : sm2Pub).put(index & 0xFF, key.clone());
    }

    private ECPublicKeyParameters sm2PubKey(int index) {
        byte[] pub = sm2Pub.get(index & 0xFF);
        if (pub == null) {
            throw new PedError(NO_KEY);
        }
        ECPoint q = SM2_CURVE.getCurve().createPoint(new BigInteger(1, Arrays.copyOf(pub, 32)),
                new BigInteger(1, Arrays.copyOfRange(pub, 32, 64)));
        return new ECPublicKeyParameters(q, SM2_DOMAIN);
    }

    private ECPrivateKeyParameters sm2PvtKey(int index) {
        byte[] pvt = sm2Pvt.get(index & 0xFF);
        if (pvt == null) {
            throw new PedError(NO_KEY);
        }
        return new ECPrivateKeyParameters(new BigInteger(1, pvt), SM2_DOMAIN);
    }

    /** SM2 signature r||s (64 bytes) of data with the signer id, by the private key at index. */
    public synchronized byte[] sm2Sign(int index, byte[] id, byte[] data) {
        try {
            SM2Signer s = new SM2Signer(PlainDSAEncoding.INSTANCE);
            s.init(true, new ParametersWithID(new ParametersWithRandom(sm2PvtKey(index), new SecureRandom()), id));
            s.update(data, 0, data.length);
            return s.generateSignature();
        } catch (org.bouncycastle.crypto.CryptoException e) {
            throw new PedError(UNSPT_CMD);
        }
    }

    /** Checks an SM2 signature r||s with the public key at index; a bad one is KCV_CHECK_FAIL. */
    public synchronized void sm2Verify(int index, byte[] id, byte[] data, byte[] signature) {
        SM2Signer s = new SM2Signer(PlainDSAEncoding.INSTANCE);
        s.init(false, new ParametersWithID(sm2PubKey(index), id));
        s.update(data, 0, data.length);
        if (!s.verifySignature(signature)) {
            throw new PedError(KCV_CHECK_FAIL);
        }
    }

    /** SM2 encipher (public key) or decipher (private key) at index. */
    public synchronized byte[] sm2Crypt(int index, byte[] data, boolean encrypt) {
        try {
            SM2Engine e = new SM2Engine();
            if (encrypt) {
                e.init(true, new ParametersWithRandom(sm2PubKey(index), new SecureRandom()));
            } else {
                e.init(false, sm2PvtKey(index));
            }
            return e.processBlock(data, 0, data.length);
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new PedError(DATA_LEN);
        }
    }

    /** SM3: updateFlag 0 adds data and returns nothing, any other value finishes the hash. */
    public synchronized byte[] sm3(byte[] data, int updateFlag) {
        sm3.update(data, 0, data.length);
        if (updateFlag == 0) {
            return new byte[0];
        }
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }

    // ---- helpers ----

    static byte[] fixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(len, b.length);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    static byte[] pad(byte[] data, int block) {
        int len = data.length == 0 ? block : (data.length + block - 1) / block * block;
        return Arrays.copyOf(data, len);
    }

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }
}

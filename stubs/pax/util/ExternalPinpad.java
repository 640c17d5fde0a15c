package pax.util;

import com.pax.dal.entity.EUartPort;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Stand-in for the external PIN pad at the far end of the PINPAD serial port (what
 * ExternalPedProvider talks to). It has its own key store and crypto (a PedEngine of its own; the
 * PIN comes from PedKeypad) and answers the two frame kinds the terminal sends:
 * - short: opcode, length, body, XOR of all before; the answer echoes the opcode with the reply
 *   body, or on failure starts with another byte and carries the error code as its only body byte;
 * - long: F3, 16-bit length, CLA, 00, data, XOR; the answer is F3, length, CLA, a status byte
 *   (0 = done, else the error code) and the reply data, XOR.
 * Codes are the pad's own (1 length, 2 index, 3 mode, 5 PIN length, 7 timeout, 11 no key, 14 no
 * TMK, 82 DUKPT exhausted, 86 key check, 88 KSN length, -18 unknown command, -44 cancelled).
 * Frames that start with F1 belong to the contactless reader sharing the port and go on to it.
 * Working keys (TPK/TAK) share one table: a key written with 0x81 serves PIN and MAC. Mode bytes:
 * bit 7 = decipher (a working key then comes enciphered under the TMK; in the clear otherwise),
 * low nibble = the key length used (1, 3, 7: 8, 16, 24 bytes), high nibble 1 on a MAC = finish the
 * last block with the whole key (ANSI X9.19); on a PIN block the high nibble is the key length and
 * the low one the format (1 ISO 9564 format 0, the only one this pad makes).
 */
public final class ExternalPinpad implements OsPaxApi.PortPeer {

    private static ExternalPinpad instance;

    private final PedEngine ped = new PedEngine("EXT-PINPAD 1.0");
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final TreeMap<Integer, String> screen = new TreeMap<>();
    private OsPaxApi.PortPeer next;
    private int pinTimeoutMs = 60000;

    private ExternalPinpad() {
    }

    /** Plugs the pad into the PINPAD port (again, if another device took the port since). */
    public static synchronized ExternalPinpad attach() {
        if (instance == null) {
            instance = new ExternalPinpad();
        }
        OsPaxApi.PortPeer previous = OsPaxApi.attachPort(EUartPort.PINPAD.getChannel(), instance);
        if (previous != instance) {
            instance.next = previous;
        }
        return instance;
    }

    @Override
    public synchronized byte[] onSend(byte[] data) {
        if (pending.size() == 0 && data.length > 0 && data[0] == (byte) 0xF1) {
            return next != null ? next.onSend(data) : null;
        }
        pending.write(data, 0, data.length);
        byte[] in = pending.toByteArray();
        boolean framed = in[0] == (byte) 0xF3;
        int need = framed ? (in.length < 3 ? Integer.MAX_VALUE : 4 + (((in[1] & 0xFF) << 8) | (in[2] & 0xFF)))
                : (in.length < 2 ? Integer.MAX_VALUE : 3 + (in[1] & 0xFF));
        if (in.length < need) {
            return null;
        }
        pending.reset();
        byte lrc = 0;
        for (int i = 0; i < need - 1; i++) {
            lrc ^= in[i];
        }
        if (framed) {
            byte cla = in[3];
            byte[] p = Arrays.copyOfRange(in, 5, need - 1);
            int status = 0;
            byte[] reply = new byte[0];
            try {
                if (lrc != in[need - 1]) {
                    throw new PedEngine.PedError(-18);
                }
                reply = framedCommand(cla, p);
            } catch (PedEngine.PedError e) {
                status = code(e.code);
            }
            byte[] out = new byte[6 + reply.length];
            int len = 2 + reply.length;
            out[0] = (byte) 0xF3;
            out[1] = (byte) (len >> 8);
            out[2] = (byte) len;
            out[3] = cla;
            out[4] = (byte) status;
            System.arraycopy(reply, 0, out, 5, reply.length);
            out[out.length - 1] = xor(out, out.length - 1);
            return out;
        }
        byte op = in[0];
        byte[] p = Arrays.copyOfRange(in, 2, need - 1);
        byte head = op;
        byte[] reply;
        try {
            if (lrc != in[need - 1]) {
                throw new PedEngine.PedError(-18);
            }
            reply = shortCommand(op & 0xFF, p);
        } catch (PedEngine.PedError e) {
            head = (byte) (op ^ 0xFF);
            reply = new byte[]{(byte) code(e.code)};
        }
        byte[] out = new byte[3 + reply.length];
        out[0] = head;
        out[1] = (byte) reply.length;
        System.arraycopy(reply, 0, out, 2, reply.length);
        out[out.length - 1] = xor(out, out.length - 1);
        return out;
    }

    /** The pad's code for an engine error (its own codes pass unchanged). */
    private static int code(int engineCode) {
        switch (engineCode) {
            case PedEngine.NO_KEY: return 11;
            case PedEngine.KEYIDX: return 2;
            case PedEngine.KEY_LEN: return 1;
            case PedEngine.NO_PIN_INPUT: return 5;
            case PedEngine.INPUT_CANCEL: return -44;
            case PedEngine.INPUT_TIMEOUT: return 7;
            case PedEngine.DUKPT_OVERFLOW: return 82;
            case PedEngine.KCV_CHECK_FAIL: return 86;
            case PedEngine.UNSPT_CMD:
            case PedEngine.SRCKEY_TYPE:
            case PedEngine.KEY_TYPE: return 3;
            case PedEngine.PARAM_NULL: return 1;
            default: return engineCode > -300 ? engineCode : 3;
        }
    }

    /** The first len bytes of the stored key, by the mode's low nibble (0 = the whole key). */
    private static byte[] keyOfLength(byte[] key, int mode) {
        int n = mode & 0x0F;
        int len = n == 1 ? 8 : n == 3 ? 16 : n == 7 ? 24 : key.length;
        if (len > key.length) {
            throw new PedEngine.PedError(1);
        }
        return Arrays.copyOf(key, len);
    }

    /** "min,...,max" for the engine; 0 is allowed only when min is 0. */
    private static String lengths(int min, int max) {
        StringBuilder sb = new StringBuilder();
        for (int n = min; n <= max; n++) {
            sb.append(n).append(',');
        }
        return sb.length() == 0 ? "4" : sb.substring(0, sb.length() - 1);
    }

    private byte[] shortCommand(int op, byte[] p) {
        switch (op) {
            case 0x80: { // write TMK (index bit 7 clear) or TDK (set) in the clear
                int kind = (p[0] & 0x80) != 0 ? PedEngine.TDK : PedEngine.TMK;
                ped.writeKey(kind, 0, kind, p[0] & 0x7F, Arrays.copyOfRange(p, 2, p.length), null);
                return new byte[0];
            }
            case 0x81: { // write a working key: TMK index, index, mode, key
                byte[] value = Arrays.copyOfRange(p, 3, p.length);
                int src = (p[2] & 0x80) != 0 ? p[0] & 0xFF : 0;
                if (src != 0) {
                    try {
                        ped.key(PedEngine.TMK, src);
                    } catch (PedEngine.PedError e) {
                        throw new PedEngine.PedError(14);
                    }
                }
                ped.writeKey(PedEngine.TMK, src, PedEngine.TPK, p[1] & 0xFF, value, null);
                ped.writeKey(PedEngine.TPK, 0, PedEngine.TAK, p[1] & 0xFF, ped.key(PedEngine.TPK, p[1] & 0xFF), null);
                return new byte[0];
            }
            case 0x87: { // one DES block with the TDK: index, mode, 8 bytes
                byte[] key = keyOfLength(ped.key(PedEngine.TDK, p[0] & 0x7F), p[1]);
                return PedEngine.des(key, Arrays.copyOfRange(p, 2, 10), (p[1] & 0x80) == 0);
            }
            case 0x96: // PIN entry timeout in 10 ms units
                pinTimeoutMs = (((p[2] & 0xFF) << 8) | (p[3] & 0xFF)) * 10;
                return new byte[0];
            case 0x83: { // PIN block: FF FF, mode, index, min, max, PAN data
                byte[] pan = Arrays.copyOfRange(p, 6, p.length);
                if (pan.length != 16) {
                    throw new PedEngine.PedError(3);
                }
                byte[] key = keyOfLength(ped.key(PedEngine.TPK, p[3] & 0xFF), (p[2] >> 4) & 0x07);
                String pin = ped.enterPin(lengths(p[4], p[5]), pinTimeoutMs);
                return PedEngine.des(key, PedEngine.isoFormat0(pin, pan), true);
            }
            case 0x85: // MAC: index, format, data; CBC or (high nibble 1) ANSI X9.19
            case 0x86: { // XOR of the blocks enciphered once
                byte[] key = keyOfLength(ped.key(PedEngine.TAK, p[0] & 0x7F), p[1]);
                int mode = op == 0x86 ? 1 : (p[1] & 0x70) == 0x10 ? 2 : 0;
                return PedEngine.mac(key, Arrays.copyOfRange(p, 2, p.length), mode);
            }
            case 0xA0: { // DUKPT initial key: 00, group, key length, KSN length, key, KSN
                int keyLen = p[2] & 0xFF;
                int ksnLen = p[3] & 0xFF;
                if (ksnLen != 10) {
                    throw new PedEngine.PedError(88);
                }
                ped.writeTik(p[1] & 0xFF, 0, Arrays.copyOfRange(p, 4, 4 + keyLen),
                        Arrays.copyOfRange(p, 4 + keyLen, 4 + keyLen + ksnLen), null);
                return new byte[0];
            }
            case 0xA1: { // DUKPT PIN block (format 0, KSN moved on first): 00, group, min, max, PAN
                int group = p[1] & 0xFF;
                byte[] block = ped.dukptPin(group, lengths(p[2], p[3]), Arrays.copyOfRange(p, 4, p.length),
                        pinTimeoutMs, true);
                return PedEngine.concat(block, ped.getKsn(group));
            }
            case 0xA3: { // DUKPT MAC: 00, group, mode, 16-bit length, data
                int group = p[1] & 0xFF;
                int len = ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
                byte[] mac = ped.dukptMac(group, Arrays.copyOfRange(p, 5, 5 + len), p[2]);
                return PedEngine.concat(mac, ped.getKsn(group));
            }
            case 0x90:
                return ped.getVersion().getBytes(StandardCharsets.US_ASCII);
            case 0xB0:
                return "PP0000000001".getBytes(StandardCharsets.US_ASCII);
            case 0xB7:
                ped.setFunctionKey(0);
                return new byte[0];
            case 0x88:
                screen.clear();
                return new byte[0];
            case 0x8A: // show text: column, row, text
                screen.put(p[1] & 0xFF, new String(p, 2, p.length - 2, StandardCharsets.US_ASCII));
                return new byte[0];
            case 0x8C: { // text entry from the keypad, ended by ENTER
                StringBuilder sb = new StringBuilder();
                while (true) {
                    int key = PedKeypad.nextKey(10000);
                    if (key < 0) {
                        throw new PedEngine.PedError(7);
                    } else if (key == PedKeypad.CANCEL) {
                        throw new PedEngine.PedError(-44);
                    } else if (key == PedKeypad.ENTER) {
                        return sb.toString().getBytes(StandardCharsets.US_ASCII);
                    } else if (key == PedKeypad.CLEAR) {
                        sb.setLength(0);
                    } else {
                        sb.append((char) key);
                    }
                }
            }
            default:
                throw new PedEngine.PedError(-18);
        }
    }

    private static int u16(byte[] p, int off) {
        return ((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF);
    }

    private byte[] framedCommand(byte cla, byte[] p) {
        switch (cla) {
            case 0x01: { // SM4 key: source index, 00/01, mode (0 TMK, 1 TDK, 2 TPK, 3 TAK), index, length, key
                int[] kinds = {PedEngine.SM4_TMK, PedEngine.SM4_TDK, PedEngine.SM4_TPK, PedEngine.SM4_TAK};
                int kind = p[1] == 0 ? PedEngine.SM4_TMK : kinds[p[2] & 3];
                ped.writeKey(PedEngine.SM4_TMK, p[0] & 0xFF, kind, p[3] & 0xFF,
                        Arrays.copyOfRange(p, 5, 5 + (p[4] & 0xFF)), null);
                return new byte[0];
            }
            case 0x02: { // new SM2 key pair (kept at index 0): private then public key
                byte[][] pair = ped.genSm2(0);
                return PedEngine.concat(pair[1], pair[0]);
            }
            case 0x03: // SM2 key: 0 private / 1 public, index, format(2), key
                ped.writeSm2(p[1] & 0xFF, p[0] == 0, Arrays.copyOfRange(p, 4, p.length));
                return new byte[0];
            case 0x04: { // SM4 PIN block: index, 10, 00, 01, min, max, PAN length, PAN
                byte[] pan = Arrays.copyOfRange(p, 7, 7 + (p[6] & 0xFF));
                return ped.pinBlockSm4(p[0] & 0xFF, lengths(p[4], p[5]), pan, pinTimeoutMs);
            }
            case 0x05: { // SM4 MAC: index, 10, algorithm, IV length(2), IV, message
                int ivLen = u16(p, 3);
                byte[] iv = Arrays.copyOfRange(p, 5, 5 + ivLen);
                return ped.getMacSm4(p[0] & 0xFF, Arrays.copyOfRange(p, 5 + ivLen, p.length), iv.length == 16 ? iv : null);
            }
            case 0x06: { // SM4: index, 10, operation 0..3, length(2), data, IV (CBC)
                int len = u16(p, 3);
                byte[] data = Arrays.copyOfRange(p, 5, 5 + len);
                byte[] iv = (p[2] & 0xFF) >= 2 ? Arrays.copyOfRange(p, 5 + len, 5 + len + 16) : null;
                return ped.calcSm4(p[0] & 0xFF, data, iv, p[2]);
            }
            case 0x07: { // SM2 sign: index, format, 01, 00, id(2+n), data(2+n)
                int idLen = u16(p, 4);
                byte[] id = Arrays.copyOfRange(p, 6, 6 + idLen);
                int dLen = u16(p, 6 + idLen);
                byte[] d = Arrays.copyOfRange(p, 8 + idLen, 8 + idLen + dLen);
                return ped.sm2Sign(p[0] & 0xFF, id, d);
            }
            case 0x08: { // SM2 verify: index, 02, 00, id(2+n), data(2+n), signature
                int idLen = u16(p, 3);
                byte[] id = Arrays.copyOfRange(p, 5, 5 + idLen);
                int dLen = u16(p, 5 + idLen);
                byte[] d = Arrays.copyOfRange(p, 7 + idLen, 7 + idLen + dLen);
                ped.sm2Verify(p[0] & 0xFF, id, d, Arrays.copyOfRange(p, 7 + idLen + dLen, p.length));
                return new byte[0];
            }
            case 0x09: { // SM2 crypt: index, format, 00, 0 decipher / 1 encipher, length(2), data
                int len = u16(p, 4);
                return ped.sm2Crypt(p[0] & 0xFF, Arrays.copyOfRange(p, 6, 6 + len), p[3] == 1);
            }
            case 0x0A: { // SM3: algorithm, length(2), message
                int len = u16(p, 1);
                return ped.sm3(Arrays.copyOfRange(p, 3, 3 + len), 1);
            }
            default:
                throw new PedEngine.PedError(-18);
        }
    }

    private static byte xor(byte[] b, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= b[i];
        }
        return x;
    }
}

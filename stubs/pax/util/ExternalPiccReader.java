package pax.util;

import com.pax.dal.entity.EUartPort;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the external contactless reader at the far end of the PINPAD serial port (what
 * ExternalPiccImpl talks to). It reads the frames the terminal sends, F1, a 2-byte big-endian
 * length counting the command byte and the payload, the command B1..BB, the payload and an XOR
 * check byte, carries the command out on the card presented to it (CardReaderNative
 * .presentExternalPicc) and answers with a frame of the same shape: F1, length, the command, a
 * 2-byte status (0 = done, else the reader's error code), the reply data and the XOR byte.
 */
public final class ExternalPiccReader implements OsPaxApi.PortPeer {

    private static ExternalPiccReader instance;

    private final ContactlessReader reader = new ContactlessReader();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private OsPaxApi.PortPeer next;
    private byte leds;

    private ExternalPiccReader() {
    }

    /**
     * Connects the reader to the PINPAD port (again, if another device took the port since);
     * frames that are not meant for it go on to the device that was there.
     */
    static synchronized ExternalPiccReader attach() {
        if (instance == null) {
            instance = new ExternalPiccReader();
        }
        OsPaxApi.PortPeer previous = OsPaxApi.attachPort(EUartPort.PINPAD.getChannel(), instance);
        if (previous != instance) {
            instance.next = previous;
        }
        return instance;
    }

    synchronized void present(Cards.Contactless card) {
        reader.present(card);
        if (card == null) {
            reader.open = false;
        }
    }

    @Override
    public synchronized byte[] onSend(byte[] data) {
        if (pending.size() == 0 && data.length > 0 && data[0] != (byte) 0xF1) {
            return next != null ? next.onSend(data) : null;
        }
        pending.write(data, 0, data.length);
        byte[] in = pending.toByteArray();
        if (in.length < 4) {
            return null;
        }
        int len = ((in[1] & 0xFF) << 8) | (in[2] & 0xFF);
        if (in.length < 4 + len) {
            return null;
        }
        pending.reset();
        byte lrc = 0;
        for (int i = 0; i < 3 + len; i++) {
            lrc ^= in[i];
        }
        byte cmd = in[3];
        byte[] payload = Arrays.copyOfRange(in, 4, 3 + len);
        byte[] reply = lrc != in[3 + len] ? status(23) : carryOut(cmd, payload);
        return frame(cmd, reply);
    }

    private static byte[] status(int code) {
        return new byte[]{(byte) (code >> 8), (byte) code};
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private byte[] carryOut(byte cmd, byte[] p) {
        switch (cmd & 0xFF) {
            case 0xB1: // open
                return status(reader.open());
            case 0xB6: // close
                return status(reader.close());
            case 0xB3: { // detect: mode and four bytes; reply type, serial, CID, other
                int ret = reader.detect();
                if (ret != 0) {
                    return join(status(ret), new byte[4]);
                }
                Cards.Contactless card = reader.card;
                return join(status(0), new byte[]{card.type, card.serial[0], 0,
                        card.other.length > 0 ? card.other[0] : 0});
            }
            case 0xB4: { // ISO command: slot, CLA INS P1 P2, Lc(2), data, Le(2)
                int lc = ((p[5] & 0xFF) << 8) | (p[6] & 0xFF);
                byte[] apdu = join(Arrays.copyOfRange(p, 1, 5), new byte[]{(byte) lc}, Arrays.copyOfRange(p, 7, 7 + lc));
                int[] ret = new int[1];
                byte[] answer = reader.exchange(lc > 0 ? apdu : Arrays.copyOf(apdu, 4), ret);
                if (answer == null) {
                    return join(status(ret[0]), new byte[4]);
                }
                int dataLen = answer.length - 2;
                return join(status(0), new byte[]{(byte) (dataLen >> 8), (byte) dataLen}, answer);
            }
            case 0xB5: // remove: mode, hold time
                return status(reader.remove(p[0]));
            case 0xB7: // Mifare authentication: key type, block, key(6), serial(10)
                return status(reader.m1Auth(p[0] == 'B', p[1] & 0xFF, Arrays.copyOfRange(p, 2, 8),
                        Arrays.copyOfRange(p, 8, 18)));
            case 0xB8: { // Mifare read: block; the reader reports a block read with status 4
                byte[] block = new byte[16];
                int ret = reader.m1Read(p[0] & 0xFF, block);
                return ret == 0 ? join(status(4), block) : status(ret);
            }
            case 0xB9: // Mifare write: block, 16 bytes
                return status(reader.m1Write(p[0] & 0xFF, Arrays.copyOfRange(p, 1, 17)));
            case 0xBA: // Mifare value operation: type, block, value(4), block to update
                return status(reader.m1Operate(p[0], p[1] & 0xFF, Arrays.copyOfRange(p, 2, 6), p[6] & 0xFF));
            case 0xBB: // LED: light bit, 1 on / 0 off
                leds = (byte) (p[1] != 0 ? leds | p[0] : leds & ~p[0]);
                return status(0);
            default:
                return status(1);
        }
    }

    private static byte[] frame(byte cmd, byte[] reply) {
        int len = reply.length + 1;
        byte[] out = join(new byte[]{(byte) 0xF1, (byte) (len >> 8), (byte) len, cmd}, reply, new byte[1]);
        byte lrc = 0;
        for (int i = 0; i < out.length - 1; i++) {
            lrc ^= out[i];
        }
        out[out.length - 1] = lrc;
        return out;
    }
}

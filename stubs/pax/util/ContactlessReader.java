package pax.util;

/**
 * Stand-in for a contactless reader's field and its card (used by CardReaderNative for the
 * internal reader and by ExternalPiccReader for the external one): open/close, detecting and
 * activating the presented Cards.Contactless, APDU exchange, removal and the Mifare Classic
 * commands on the card's blocks and keys. Every call returns 0 or the reader's error code
 * (2 not open, 3 no card, 6 card still in the field / not a Mifare card, 19 not activated,
 * 24 authentication failed, 26 bad block number, 28 not a value block, 1 bad parameter).
 */
final class ContactlessReader {

    Cards.Contactless card;
    boolean open;
    boolean active;
    private int m1Sector = -1;

    void present(Cards.Contactless card) {
        this.card = card;
        active = false;
        m1Sector = -1;
    }

    int open() {
        open = true;
        return 0;
    }

    int close() {
        open = false;
        active = false;
        return 0;
    }

    /** Activates the card in the field; the caller then reads card. */
    int detect() {
        if (!open) {
            return 2;
        }
        if (card == null) {
            return 3;
        }
        active = true;
        m1Sector = -1;
        return 0;
    }

    int ready() {
        if (!open) {
            return 2;
        }
        if (card == null) {
            return 3;
        }
        return active ? 0 : 19;
    }

    /** Answer of the active card to a command APDU (data and SW), or null with ret set. */
    byte[] exchange(byte[] apdu, int[] ret) {
        ret[0] = ready();
        return ret[0] == 0 ? card.exchange(apdu) : null;
    }

    /** 'H' halts the card; other modes report 6 while a card is still in the field. */
    int remove(byte mode) {
        if (!open) {
            return 2;
        }
        active = false;
        return mode != 'H' && card != null ? 6 : 0;
    }

    /** keyB selects key B, else key A; serial must start with the card's serial number. */
    int m1Auth(boolean keyB, int block, byte[] key, byte[] serial) {
        int ret = m1Ready(block);
        if (ret != 0) {
            return ret;
        }
        m1Sector = -1;
        if (key == null || key.length < 6 || serial == null
                || !Cards.hex(serial).startsWith(Cards.hex(card.serial))
                || !card.keyMatches(block, keyB, key)) {
            return 24;
        }
        m1Sector = block / 4;
        return 0;
    }

    private int m1Ready(int block) {
        int ret = ready();
        if (ret != 0) {
            return ret;
        }
        if (card.blocks == null) {
            return 6;
        }
        return block >= 0 && block < 64 ? 0 : 26;
    }

    private int m1Authenticated(int block) {
        int ret = m1Ready(block);
        if (ret != 0) {
            return ret;
        }
        return m1Sector == block / 4 ? 0 : 24;
    }

    int m1Read(int block, byte[] out) {
        int ret = m1Authenticated(block);
        if (ret == 0) {
            System.arraycopy(card.blocks[block], 0, out, 0, 16);
        }
        return ret;
    }

    int m1Write(int block, byte[] data) {
        int ret = m1Authenticated(block);
        if (ret == 0) {
            if (data == null || data.length < 16) {
                return 1;
            }
            System.arraycopy(data, 0, card.blocks[block], 0, 16);
        }
        return ret;
    }

    /**
     * Value-block operation: '+' adds and '-' subtracts value (4 bytes, little endian) from the
     * value in block, '>' copies it; the result is written to updateBlock in value format.
     */
    int m1Operate(byte type, int block, byte[] value, int updateBlock) {
        int ret = m1Authenticated(block);
        if (ret == 0) {
            ret = m1Authenticated(updateBlock);
        }
        if (ret != 0) {
            return ret;
        }
        byte[] b = card.blocks[block];
        int v = le32(b, 0);
        if (v != le32(b, 8) || v != ~le32(b, 4)) {
            return 28;
        }
        int operand = value == null || value.length < 4 ? 0 : le32(value, 0);
        if (type == '+') {
            v += operand;
        } else if (type == '-') {
            v -= operand;
        } else if (type != '>') {
            return 1;
        }
        byte[] target = card.blocks[updateBlock];
        putLe32(target, 0, v);
        putLe32(target, 4, ~v);
        putLe32(target, 8, v);
        target[12] = (byte) updateBlock;
        target[13] = (byte) ~updateBlock;
        target[14] = (byte) updateBlock;
        target[15] = (byte) ~updateBlock;
        return 0;
    }

    static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static void putLe32(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}

package pax.util;

import com.pax.api.PiccManager;
import com.pax.api.model.APDU_RESP;
import com.pax.api.model.APDU_SEND;
import com.pax.api.model.PICC_PARA;

import java.io.IOException;

/**
 * Stand-in for the terminal's card-reader device layer (the native calls under PiccManager,
 * IccManager, Sle4442Manager and MagImpl): the internal contactless reader, the contact slots
 * (slot 0 takes a CPU card or an SLE4442 card) and the magnetic stripe reader. A test or the
 * example presents a card (Cards) with present/insert/swipe; every call then works on that card
 * and returns 0 or the reader's error code. The external contactless reader is ExternalPiccReader,
 * at the far end of the PINPAD serial port.
 */
public final class CardReaderNative {

    private CardReaderNative() {
    }

    // ---- presenting cards ----

    private static final Object[] iccSlots = new Object[5];
    private static Cards.MagStripe lastSwipe;

    /** Puts card in the field of the internal contactless reader (null takes it away). */
    public static synchronized void presentPicc(Cards.Contactless card) {
        picc.present(card);
    }

    /** Puts card in the field of the external contactless reader (null takes it away). */
    public static synchronized void presentExternalPicc(Cards.Contactless card) {
        ExternalPiccReader.attach().present(card);
    }

    /** Inserts a Cards.Contact or Cards.Sle4442 card into a contact slot (null pulls it out). */
    public static synchronized void insertIcc(int slot, Object card) {
        iccSlots[slot] = card;
        sleReset = false;
        sleVerified = false;
    }

    /** Swipes card through the magnetic reader; the swipe is read only while the reader is open. */
    public static synchronized void swipe(Cards.MagStripe card) {
        if (magOpen) {
            lastSwipe = card;
        }
    }

    /** Takes every card away and closes every reader. */
    public static synchronized void removeAll() {
        presentPicc(null);
        presentExternalPicc(null);
        for (int i = 0; i < iccSlots.length; i++) {
            insertIcc(i, null);
        }
        picc.open = false;
        sleOpen = false;
        magOpen = false;
        lastSwipe = null;
    }

    // ---- internal contactless reader ----

    private static final ContactlessReader picc = new ContactlessReader();
    private static byte[] piccPara;
    private static long felicaTimeout;
    private static byte leds;

    public static synchronized int PiccOpen() throws IOException {
        return picc.open();
    }

    public static synchronized int PiccClose() throws IOException {
        return picc.close();
    }

    /** 'r' (0x72) reads the parameter block into para, 'w' (0x77) stores it, 't' (0x74) takes the Felica timeout. */
    public static synchronized int PiccSetup(byte mode, PICC_PARA para) throws IOException {
        if (mode == 'r') {
            if (piccPara != null) {
                para.serialFromBuffer(piccPara.clone());
            }
        } else if (mode == 'w') {
            piccPara = para.serialToBuffer();
        } else if (mode == 't') {
            String digits = new String(para.serialToBuffer(), 0, 20).replaceAll("[^0-9].*$", "");
            if (digits.isEmpty()) {
                return 1;
            }
            felicaTimeout = Long.parseLong(digits);
        } else {
            return 1;
        }
        return 0;
    }

    /** Activates the card in the field and fills info with its type, serial number, CID and other data. */
    public static synchronized int PiccDetect(byte mode, PiccManager.PiccCardInfo info) throws IOException {
        int ret = picc.detect();
        if (ret == 0) {
            info.CardType = picc.card.type;
            info.SerialInfo = picc.card.serial.clone();
            info.CID = 0;
            info.Other = picc.card.other.clone();
        }
        return ret;
    }

    public static synchronized int PiccIsoCommand(byte cid, APDU_SEND send, APDU_RESP resp) throws IOException {
        int ret = picc.ready();
        return ret != 0 ? ret : exchange(picc.card, send, resp);
    }

    /** Sends cmd to the card as it is and puts the answer in out, its length in outLen[0]. */
    public static synchronized int PiccCmdExchange(byte[] cmd, int timeoutMs, byte[] out, int[] outLen) throws IOException {
        int[] ret = new int[1];
        byte[] answer = picc.exchange(cmd, ret);
        if (answer != null) {
            System.arraycopy(answer, 0, out, 0, answer.length);
            outLen[0] = answer.length;
        }
        return ret[0];
    }

    public static synchronized int PiccRemove(byte mode, byte param) throws IOException {
        return picc.remove(mode);
    }

    public static synchronized int PiccInitFelica(byte rate, byte polarity) throws IOException {
        return picc.open ? 0 : 2;
    }

    /** Switches the lights whose bits are in led on (on = 1) or off. */
    public static synchronized int PiccLight(byte led, byte on) throws IOException {
        leds = (byte) (on != 0 ? leds | led : leds & ~led);
        return 0;
    }

    /** keyType 'A' or 'B'; key is 6 bytes, serial the card's serial number. */
    public static synchronized int M1Authority(byte keyType, byte block, byte[] key, byte[] serial) throws IOException {
        return picc.m1Auth(keyType == 'B', block & 0xFF, key, serial);
    }

    public static synchronized int M1ReadBlock(byte block, byte[] out) throws IOException {
        return picc.m1Read(block & 0xFF, out);
    }

    public static synchronized int M1WriteBlock(byte block, byte[] data) throws IOException {
        return picc.m1Write(block & 0xFF, data);
    }

    /** '+' / '-' add or subtract value from the value block, '>' copies it, into updateBlock. */
    public static synchronized int M1Operate(byte type, byte block, byte[] value, byte updateBlock) throws IOException {
        return picc.m1Operate(type, block & 0xFF, value, updateBlock & 0xFF);
    }

    /** Builds the command APDU from send, has card answer it and splits the answer into resp. */
    static int exchange(Cards.ApduCard card, APDU_SEND send, APDU_RESP resp) {
        int lc = send.Lc;
        if (lc < 0 || lc > 255 || send.Command == null || send.Command.length < 4) {
            return 1;
        }
        byte[] apdu = new byte[5 + lc];
        System.arraycopy(send.Command, 0, apdu, 0, 4);
        apdu[4] = (byte) lc;
        if (lc > 0) {
            System.arraycopy(send.DataIn, 0, apdu, 5, lc);
        }
        byte[] answer = card.exchange(lc > 0 ? apdu : java.util.Arrays.copyOf(apdu, 4));
        resp.LenOut = answer.length - 2;
        System.arraycopy(answer, 0, resp.DataOut, 0, resp.LenOut);
        resp.SWA = answer[answer.length - 2];
        resp.SWB = answer[answer.length - 1];
        return 0;
    }

    // ---- contact slots ----

    private static int slotOk(byte slot) {
        return slot >= 0 && slot < iccSlots.length ? 0 : 4;
    }

    /** Powers the CPU card in slot on; its ATR goes to atr, the length to atrLen[0]. */
    public static synchronized int IccInit(byte slot, byte[] atr, int[] atrLen) throws IOException {
        if (slotOk(slot) != 0) {
            return 4;
        }
        Object card = iccSlots[slot];
        if (card == null) {
            return 2;
        }
        if (!(card instanceof Cards.Contact)) {
            // a memory card gives no asynchronous answer to reset
            return 6;
        }
        byte[] cardAtr = ((Cards.Contact) card).atr;
        System.arraycopy(cardAtr, 0, atr, 0, cardAtr.length);
        atrLen[0] = cardAtr.length;
        return 0;
    }

    /** 0 when a card sits in slot, 2 when it is empty. */
    public static synchronized int IccDetect(byte slot) throws IOException {
        if (slotOk(slot) != 0) {
            return 4;
        }
        return iccSlots[slot] != null ? 0 : 2;
    }

    public static synchronized int IccClose(byte slot) throws IOException {
        if (slotOk(slot) != 0) {
            return 4;
        }
        return 0;
    }

    // ---- SLE4442 card in contact slot 0 ----

    private static boolean sleOpen;
    private static boolean sleReset;
    private static boolean sleVerified;

    private static Cards.Sle4442 sleCard(byte slot) {
        Object card = iccSlots[0];
        return card instanceof Cards.Sle4442 ? (Cards.Sle4442) card : null;
    }

    private static int sleReady(byte slot, boolean needReset) {
        if (slot != 0) {
            return -2;
        }
        if (!sleOpen) {
            return -1;
        }
        if (sleCard(slot) == null) {
            return -3;
        }
        return needReset && !sleReset ? -4 : 0;
    }

    public static synchronized int Sle4442Open(byte slot) throws IOException {
        if (slot != 0) {
            return -2;
        }
        if (sleCard(slot) == null) {
            return -3;
        }
        sleOpen = true;
        sleReset = false;
        sleVerified = false;
        return 0;
    }

    public static synchronized int Sle4442Close(byte slot) throws IOException {
        int ret = slot != 0 ? -2 : sleOpen ? 0 : -1;
        sleOpen = false;
        sleReset = false;
        sleVerified = false;
        return ret;
    }

    /** The answer to reset of an SLE4442 is the first four bytes of its main memory. */
    public static synchronized int Sle4442Reset(byte slot, byte[] atr) throws IOException {
        int ret = sleReady(slot, false);
        if (ret == 0) {
            System.arraycopy(sleCard(slot).memory, 0, atr, 0, 4);
            sleReset = true;
            sleVerified = false;
        }
        return ret;
    }

    public static synchronized int Sle4442ReadMMem(byte slot, int offset, int len, byte[] out) throws IOException {
        int ret = sleReady(slot, true);
        if (ret != 0) {
            return ret;
        }
        if (offset < 0 || len < 0 || offset + len > 256) {
            return -5;
        }
        System.arraycopy(sleCard(slot).memory, offset, out, 0, len);
        return 0;
    }

    /** Needs the PSC verified; a byte whose protection bit is cleared keeps its value (-12). */
    public static synchronized int Sle4442WriteMMem(byte slot, int offset, int len, byte[] data) throws IOException {
        int ret = sleReady(slot, true);
        if (ret != 0) {
            return ret;
        }
        if (offset < 0 || len < 0 || offset + len > 256 || data == null || data.length < len) {
            return -5;
        }
        Cards.Sle4442 card = sleCard(slot);
        if (!sleVerified) {
            return -12;
        }
        for (int i = 0; i < len; i++) {
            if (!card.writable(offset + i)) {
                return -12;
            }
        }
        System.arraycopy(data, 0, card.memory, offset, len);
        return 0;
    }

    /** The 32 protection bits as 4 bytes, bit i of byte i/8 for main memory byte i. */
    public static synchronized int Sle4442ReadProMMem(byte slot, byte[] out) throws IOException {
        int ret = sleReady(slot, true);
        if (ret == 0) {
            System.arraycopy(sleCard(slot).protection, 0, out, 0, 4);
        }
        return ret;
    }

    /**
     * Protects bytes offset..offset+len-1 (below 32) for good; as on the card, data must equal
     * what those bytes hold, else -12.
     */
    public static synchronized int Sle4442WriteProMMem(byte slot, int offset, int len, byte[] data) throws IOException {
        int ret = sleReady(slot, true);
        if (ret != 0) {
            return ret;
        }
        if (offset < 0 || len < 0 || offset + len > 32 || data == null || data.length < len) {
            return -5;
        }
        Cards.Sle4442 card = sleCard(slot);
        if (!sleVerified) {
            return -12;
        }
        for (int i = 0; i < len; i++) {
            if (data[i] != card.memory[offset + i]) {
                return -12;
            }
        }
        for (int i = offset; i < offset + len; i++) {
            card.protection[i / 8] &= (byte) ~(1 << (i % 8));
        }
        return 0;
    }

    /** Each attempt uses up one of the three; a right PSC gives them back, none left locks the card (-13). */
    public static synchronized int Sle4442VerifySc(byte slot, byte[] psc) throws IOException {
        int ret = sleReady(slot, true);
        if (ret != 0) {
            return ret;
        }
        Cards.Sle4442 card = sleCard(slot);
        if (card.errorCounter == 0) {
            return -13;
        }
        card.errorCounter--;
        if (psc == null || psc.length < 3 || !java.util.Arrays.equals(java.util.Arrays.copyOf(psc, 3), card.psc)) {
            sleVerified = false;
            return card.errorCounter == 0 ? -13 : -11;
        }
        card.errorCounter = 3;
        sleVerified = true;
        return 0;
    }

    public static synchronized int Sle4442UpdateSc(byte slot, byte[] psc) throws IOException {
        int ret = sleReady(slot, true);
        if (ret != 0) {
            return ret;
        }
        if (!sleVerified || psc == null || psc.length < 3) {
            return -14;
        }
        sleCard(slot).psc = java.util.Arrays.copyOf(psc, 3);
        return 0;
    }

    // ---- magnetic stripe reader ----

    private static boolean magOpen;

    public static synchronized int MagOpen() throws IOException {
        magOpen = true;
        return 0;
    }

    public static synchronized int MagClose() throws IOException {
        magOpen = false;
        lastSwipe = null;
        return 0;
    }

    /** Drops a swipe not yet read. */
    public static synchronized int MagReset() throws IOException {
        lastSwipe = null;
        return 0;
    }

    /** 1 when a swipe waits to be read, else 0. */
    public static synchronized int MagSwiped() throws IOException {
        return magOpen && lastSwipe != null ? 1 : 0;
    }

    /** Hands the waiting swipe's tracks to tracks[0..2] ("" when nothing was swiped) and clears it. */
    public static synchronized int MagRead(String[] tracks) throws IOException {
        Cards.MagStripe card = magOpen ? lastSwipe : null;
        tracks[0] = card == null ? "" : card.track1;
        tracks[1] = card == null ? "" : card.track2;
        tracks[2] = card == null ? "" : card.track3;
        lastSwipe = null;
        return 0;
    }
}

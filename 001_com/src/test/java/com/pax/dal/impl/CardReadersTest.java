/*
 * Presents cards to each reader through CardReaderNative and checks what the DAL's readers return.
 * It covers contactless APDUs and a removed card, Mifare authentication, read, write and value
 * operations on both readers, an external reader that never answers, contact power-on, SLE4442 PSC
 * and protection, magnetic swipes, and the polling helper's result for each reader type.
 * takeCardsAway clears every reader after each test so cards do not carry into the next one. Error
 * cases go through expectPiccError and expectSleError, which pass only when the call throws with
 * the expected code.
 */
package com.pax.dal.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pax.api.IccManager;
import com.pax.dal.ICardReaderHelper;
import com.pax.dal.IMag;
import com.pax.dal.IPicc;
import com.pax.dal.ISle4442;
import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.EM1KeyType;
import com.pax.dal.entity.EM1OperateType;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.EReaderType;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.PollingResult;
import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.PiccDevException;
import com.pax.dal.exceptions.Sle4442DevException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import pax.util.CardReaderNative;
import pax.util.Cards;
import pax.util.OsPaxApi;

import static pax.util.Cards.hex;

/** The card readers through the DAL, on the cards presented to the reader stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CardReadersTest {
    private static final String PPSE = "00A404000E325041592E5359532E444446303100";
    /**
     * This is an instance field, so each test method takes Dal.getInstance for the Robolectric
     * application of its own run.
     */
    private final Dal dal = Dal.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void takeCardsAway() {
        CardReaderNative.removeAll();
    }

    /**
     * Zero-pads the serial to 10 bytes, e.g. the 4 bytes A1B2C3D4 followed by six 00 bytes; m1Auth
     * is given that length here.
     */
    private static byte[] serial10(String serialHex) {
        return Arrays.copyOf(hex(serialHex), 10);
    }

    @Test
    public void contactlessDetectExchangeAndCardAbsent() throws Exception {
        CardReaderNative.presentPicc(new Cards.Contactless('A', "04A1B2C3", "")
                .answer(PPSE, "6F0A840E3250415990009000"));
        IPicc picc = dal.getPicc(EPiccType.INTERNAL);
        picc.open();
        assertEquals("04A1B2C3", hex(picc.detect(EDetectMode.EMV_AB).getSerialInfo()));
        assertEquals("6F0A840E3250415990009000", hex(picc.isoCommand((byte) 0, hex(PPSE))));
        // A command the card has no answer for returns status 6D00.
        assertEquals("6D00", hex(picc.isoCommand((byte) 0, hex("00B2010C00"))));

        CardReaderNative.presentPicc(null);
        // With the card gone, detect returns null rather than throwing, but isoCommand throws with
        // code 3.
        assertNull(picc.detect(EDetectMode.EMV_AB));
        try {
            picc.isoCommand((byte) 0, hex(PPSE));
            fail();
        } catch (PiccDevException e) {
            assertEquals(3, e.getErrCode()); // PICC_ERR_NOT_SEARCH_CARD
        }
    }

    @Test
    public void mifareOnTheInternalAndTheExternalReader() throws Exception {
        for (EPiccType type : new EPiccType[]{EPiccType.INTERNAL, EPiccType.EXTERNAL}) {
            // A fresh card is built for each reader type, so writes from the internal pass do not
            // show in the external one.
            Cards.Contactless card = new Cards.Contactless('M', "A1B2C3D4", "")
                    .setKeys(1, "112233445566", "665544332211")
                    .setBlock(6, "0A000000F5FFFFFF0A00000006F906F9");
            if (type == EPiccType.INTERNAL) {
                CardReaderNative.presentPicc(card);
            } else {
                CardReaderNative.presentExternalPicc(card);
            }
            IPicc picc = dal.getPicc(type);
            picc.open();
            assertEquals('M', picc.detect(EDetectMode.EMV_AB).getCardType());
            // Authenticates block 5 with key B, the second key given to setKeys for sector 1.
            picc.m1Auth(EM1KeyType.TYPE_B, (byte) 5, hex("665544332211"), serial10("A1B2C3D4"));
            picc.m1Write((byte) 5, hex("00112233445566778899AABBCCDDEEFF"));
            assertEquals("00112233445566778899AABBCCDDEEFF", hex(picc.m1Read((byte) 5)));
            // INCREMENT by 05000000 on block 6, with the result stored back to block 6: the value
            // 0x0A becomes 0x0F and its inverted copy F5 becomes F0, as the next assertion reads.
            picc.m1Operate(EM1OperateType.INCREMENT, (byte) 6, hex("05000000"), (byte) 6);
            assertEquals("0F000000F0FFFFFF0F00000006F906F9", hex(picc.m1Read((byte) 6)));

            // a wrong key is refused, and the sector then takes no write or value operation
            expectPiccError(24, () -> picc.m1Auth(EM1KeyType.TYPE_A, (byte) 4, hex("FFFFFFFFFFFF"),
                    serial10("A1B2C3D4"))); // PICC_ERR_M1_VERIFY
            expectPiccError(24, () -> picc.m1Write((byte) 5, hex("CAFEBABECAFEBABECAFEBABECAFEBABE")));
            expectPiccError(24, () -> picc.m1Operate(EM1OperateType.INCREMENT, (byte) 6, hex("05000000"), (byte) 6));
            picc.close();
        }
        // No log line may contain the key B value, and this is checked after both readers have
        // run.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("665544332211"));
        }
    }

    @Test
    public void externalReaderThatDoesNotAnswer() throws Exception {
        IPicc picc = dal.getPicc(EPiccType.EXTERNAL);
        // attachPort puts a PINPAD peer that never answers in place of the current one and returns
        // the previous peer, which finally restores so later tests get a working external reader.
        OsPaxApi.PortPeer previous = OsPaxApi.attachPort(EUartPort.PINPAD.getChannel(), data -> null);
        try {
            expectPiccError(23, picc::open); // PICC_ERR_IO
        } finally {
            OsPaxApi.attachPort(EUartPort.PINPAD.getChannel(), previous);
        }
    }

    /**
     * This is a separate functional interface because Runnable.run cannot throw the checked
     * PiccDevException.
     */
    private interface PiccCall {
        void run() throws PiccDevException;
    }

    /**
     * The AssertionError from fail() is not a PiccDevException, so a call that returns normally
     * escapes the catch and fails the test.
     */
    private static void expectPiccError(int code, PiccCall call) {
        try {
            call.run();
            fail();
        } catch (PiccDevException e) {
            assertEquals(code, e.getErrCode());
        }
    }

    @Test
    public void iccPowerOnAndClose() throws Exception {
        CardReaderNative.insertIcc(0, new Cards.Contact("3B6800000073C84013009000"));
        // detect reports the card before power-on; iccInit then returns the ATR the card was
        // given.
        assertTrue(dal.getIcc().detect((byte) 0));
        assertEquals("3B6800000073C84013009000", hex(IccManager.getInstance().iccInit((byte) 0)));
        dal.getIcc().close((byte) 0);
        CardReaderNative.insertIcc(0, null);
        assertFalse(dal.getIcc().detect((byte) 0));
    }

    @Test
    public void sle4442ReadWriteWithPsc() throws Exception {
        ISle4442 sle = dal.getSle4442();
        try {
            sle.sle4442Open(0);
            fail();
        } catch (Sle4442DevException e) {
            assertEquals(-3, e.getErrCode()); // SLE4442_CARD_NOEXIST
        }
        CardReaderNative.insertIcc(0, new Cards.Sle4442("A2131091", "123456"));
        sle.sle4442Open(0);
        assertEquals("A2131091", hex(sle.sle4442Reset(0)));
        byte[] data = hex("CAFEBABE");
        expectSleError(-12, () -> sle.sle4442WriteMMem(0, 40, 4, data)); // no PSC yet
        expectSleError(-11, () -> sle.sle4442VerifySc(0, hex("000000")));
        // Only after the right PSC do the writes at 40 and at 20 succeed.
        sle.sle4442VerifySc(0, hex("123456"));
        sle.sle4442WriteMMem(0, 40, 4, data);
        sle.sle4442WriteMMem(0, 20, 4, data);
        assertArrayEquals(data, sle.sle4442ReadMMem(0, 40, 4));
        // Writes the protection memory for bytes 20..23 with the data already there; afterwards a
        // write to byte 20 gets -12, the same code as before the PSC.
        sle.sle4442WriteProMMem(0, 20, 4, data);
        assertEquals("F0FF0FFF", hex(sle.sle4442ReadProMMem(0)));
        expectSleError(-12, () -> sle.sle4442WriteMMem(0, 20, 1, hex("00")));
        sle.sle4442Close(0);
    }

    private interface SleCall {
        void run() throws Sle4442DevException;
    }

    private static void expectSleError(int code, SleCall call) {
        try {
            call.run();
            fail();
        } catch (Sle4442DevException e) {
            assertEquals(code, e.getErrCode());
        }
    }

    @Test
    public void swipe() throws Exception {
        IMag mag = dal.getMag();
        mag.open();
        mag.reset();
        // Right after reset no swipe is pending.
        assertFalse(mag.isSwiped());
        CardReaderNative.swipe(new Cards.MagStripe("", "4000123412341234=29121010000000000000", ""));
        assertTrue(mag.isSwiped());
        TrackData tracks = mag.read();
        assertEquals("4000123412341234=29121010000000000000", tracks.getTrack2());
        assertEquals("", tracks.getTrack1());
        // read uses up the swipe, so isSwiped is false again.
        assertFalse(mag.isSwiped());
        mag.close();
    }

    @Test
    public void pollingResultForEachReaderType() throws Exception {
        ICardReaderHelper helper = dal.getCardReaderHelper();
        // With no card on any reader, a 200 ms poll ends with TIMEOUT.
        assertEquals(PollingResult.EOperationType.TIMEOUT, helper.polling(EReaderType.MAG_ICC_PICC, 200).getOperationType());

        CardReaderNative.insertIcc(0, new Cards.Contact("3B00"));
        assertEquals(EReaderType.ICC, helper.polling(EReaderType.MAG_ICC_PICC, 2000).getReaderType());
        // Each card is removed after its case, so the next poll sees only the newly presented one.
        CardReaderNative.insertIcc(0, null);

        CardReaderNative.presentPicc(new Cards.Contactless('B', "0102030405", ""));
        PollingResult picc = helper.polling(EReaderType.MAG_ICC_PICC, 2000);
        assertEquals(EReaderType.PICC, picc.getReaderType());
        assertEquals("0102030405", hex(picc.getSerialInfo()));
        CardReaderNative.presentPicc(null);

        // The external card stays until takeCardsAway, yet the later MAG_ICC_PICC poll still
        // returns MAG.
        CardReaderNative.presentExternalPicc(new Cards.Contactless('A', "7F000001", ""));
        PollingResult external = helper.polling(EReaderType.PICCEXTERNAL, 2000);
        assertEquals(EReaderType.PICCEXTERNAL, external.getReaderType());
        assertEquals("7F", hex(external.getSerialInfo())); // the external reader reports one serial byte

        Thread swiper = new Thread(() -> {
            // a swipe counts only once polling has opened and reset the reader
            for (int i = 0; i < 40; i++) {
                CardReaderNative.swipe(new Cards.MagStripe("B4000123412341234^TEST/CARD^2912", "4000123412341234=2912", ""));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        swiper.start();
        PollingResult mag = helper.polling(EReaderType.MAG_ICC_PICC, 2000);
        // join waits for the remaining swipes, so the thread has ended before the assertions run.
        swiper.join();
        assertEquals(PollingResult.EOperationType.OK, mag.getOperationType());
        assertEquals(EReaderType.MAG, mag.getReaderType());
        assertEquals("4000123412341234=2912", mag.getTrack2());
    }
}

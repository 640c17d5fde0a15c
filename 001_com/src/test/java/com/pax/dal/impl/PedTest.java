/*
 * Robolectric tests of the PIN entry device through the DAL: the internal PED, an external PED
 * attached by `ExternalPinpad`, DUKPT, RSA and SM2, the PED mode switch and key isolation. Every
 * expected cipher, MAC and PIN block is computed independently with the JDK's `DESede` in `jdk`,
 * so the PED must agree with standard 3DES bit for bit. Keypad input is scripted through
 * `PedKeypad` before the call that reads it. PED mode and module enablement live on the
 * `InternalService` singleton: `setUp` puts mode 3 back before each test, and tests that change
 * enablement restore it. Errors are compared by device code through `assertPedError`.
 */
package com.pax.dal.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.brimenix.os.PaxSettingsService;
import com.pax.dal.IPed;
import com.pax.dal.entity.AllocatedKeyInfo;
import com.pax.dal.entity.DUKPTResult;
import com.pax.dal.entity.EAesCheckMode;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.EDUKPTMacMode;
import com.pax.dal.entity.EDUKPTPinMode;
import com.pax.dal.entity.EKeyCode;
import com.pax.dal.entity.EPedDesMode;
import com.pax.dal.entity.EPedKeySort;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.entity.RSAKeyInfo;
import com.pax.dal.exceptions.EPedDevException;
import com.pax.dal.exceptions.PedDevException;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.pedkeyisolation.IPedKeyIsolation;
import com.pax.neptunelite.provider.InternalService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pax.util.ExternalPinpad;
import pax.util.PedKeypad;

/** The PED through the DAL: internal and external PED, DUKPT, PED mode, key isolation. */
@RunWith(RobolectricTestRunner.class)
public class PedTest {
    /**
     * Both keys are 16-byte double-length 3DES keys; `jdk` expands them to the 24 bytes the JDK
     * needs.
     */
    private static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] WK = hex("1122334455667788AABBCCDDEEFF0011");
    /**
     * 18 ASCII bytes, not a multiple of 8: the MAC checks zero-pad it to 24, and the DES checks
     * truncate it to 16.
     */
    private static final byte[] DATA = "8 bytes!and 8 more".getBytes(StandardCharsets.US_ASCII);
    /**
     * The 16-character PAN field given to every PIN block call; the expected clear block in
     * `writeKeysAndCheck` shows it XORed in as 0000401234567890.
     */
    private static final byte[] PAN = "0000401234567890".getBytes(StandardCharsets.US_ASCII);

    private Dal dal;

    /**
     * Mode 3 is the one in which `getPed` and `getPedKeyIsolation` both hand out objects, and the
     * keypad is cleared so no keys typed in one test leak into the next.
     */
    @Before
    public void setUp() {
        dal = Dal.getInstance(RuntimeEnvironment.getApplication());
        InternalService.getInstance().setPedMode(3);
        PedKeypad.reset();
    }

    /** TMK in the clear, working keys under it; cipher, MAC and PIN block checked with the JDK. */
    private static void writeKeysAndCheck(IPed ped) throws Exception {
        ped.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TMK, (byte) 1, TMK, ECheckMode.KCV_NONE, null);
        byte[] wkUnderTmk = jdk("DESede/ECB/NoPadding", TMK, null, WK, true);
        ped.writeKey(EPedKeyType.TMK, (byte) 1, EPedKeyType.TPK, (byte) 2, wkUnderTmk, ECheckMode.KCV_NONE, null);
        ped.writeKey(EPedKeyType.TMK, (byte) 1, EPedKeyType.TAK, (byte) 2, wkUnderTmk, ECheckMode.KCV_NONE, null);

        // MODE_00 is checked as the last 8 bytes of 3DES-CBC with a zero IV over the data
        // zero-padded from 18 to 24 bytes, i.e. the third block.
        byte[] padded = Arrays.copyOf(DATA, 24);
        byte[] cbc = jdk("DESede/CBC/NoPadding", WK, new byte[8], padded, true);
        assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), ped.getMac((byte) 2, DATA, EPedMacMode.MODE_00));

        PedKeypad.type("1234");
        PedKeypad.enter();
        // "0,4,5,6" lists the allowed PIN lengths; the four typed digits and enter satisfy it
        // within the 5000 timeout.
        byte[] block = ped.getPinBlock((byte) 2, "0,4,5,6", PAN, EPinBlockMode.ISO9564_0, 5000);
        byte[] clear = jdk("DESede/ECB/NoPadding", WK, null, block, false);
        assertEquals("041274EDCBA9876F", toHex(clear)); // 041234FF.. XOR 0000401234567890
    }

    @Test
    public void internalPedWritesKeysAndComputesWithThem() throws Exception {
        IPed ped = dal.getPed(EPedType.INTERNAL);
        writeKeysAndCheck(ped);
        ped.writeKey(EPedKeyType.TMK, (byte) 1, EPedKeyType.TDK, (byte) 3,
                jdk("DESede/ECB/NoPadding", TMK, null, WK, true), ECheckMode.KCV_NONE, null);
        byte[] data = Arrays.copyOf(DATA, 16);
        assertArrayEquals(jdk("DESede/ECB/NoPadding", WK, null, data, true),
                ped.calcDes((byte) 3, data, EPedDesMode.ENCRYPT));

        // the PED's own codes reach the caller: a wrong check value, a key never written
        byte[] kcv = Arrays.copyOf(jdk("DESede/ECB/NoPadding", TMK, null, new byte[8], true), 3);
        ped.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TMK, (byte) 4, TMK, ECheckMode.KCV_ENCRYPT_0, kcv);
        kcv[0] ^= 1;
        assertPedError(EPedDevException.PED_ERR_KCV_CHECK_FAIL, () ->
                ped.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TMK, (byte) 5, TMK, ECheckMode.KCV_ENCRYPT_0, kcv));
        // Index 99 was never written, so the internal PED reports NO_KEY.
        assertPedError(EPedDevException.PED_ERR_NO_KEY, () -> ped.calcDes((byte) 99, data, EPedDesMode.ENCRYPT));
        // cancelled on the keypad; the listener hears each key (digits as '*')
        List<EKeyCode> heard = new ArrayList<>();
        // The listener is set before the keys are typed so it hears every key of the next PIN
        // entry.
        ped.setInputPinListener(heard::add);
        PedKeypad.type("12");
        PedKeypad.cancel();
        assertPedError(EPedDevException.PED_ERR_INPUT_CANCEL, () ->
                ped.getPinBlock((byte) 2, "4,5,6", PAN, EPinBlockMode.ISO9564_0, 5000));
        // Runs whatever is queued on the main looper so every key event has reached the list
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(EKeyCode.KEY_STAR, EKeyCode.KEY_STAR, EKeyCode.KEY_CANCEL), heard);
    }

    @Test
    public void externalPedOnThePinpadPort() throws Exception {
        // Attaches the simulated pinpad before asking for the external PED type.
        ExternalPinpad.attach();
        IPed ped = dal.getPed(EPedType.EXTERNAL_TYPEA);
        writeKeysAndCheck(ped);
        // TDK 3 is written as WK in the clear under TLK 0, so `calcDes` must equal plain 3DES-ECB
        // under WK.
        ped.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TDK, (byte) 3, WK, ECheckMode.KCV_NONE, null);
        byte[] data = Arrays.copyOf(DATA, 16);
        assertArrayEquals(jdk("DESede/ECB/NoPadding", WK, null, data, true),
                ped.calcDes((byte) 3, data, EPedDesMode.ENCRYPT));
        // The external pad reports an unwritten index with its own EX_A_NOT_EXIST code, not the
        // internal PED's NO_KEY.
        assertPedError(EPedDevException.PED_ERR_EX_A_NOT_EXIST, () -> ped.calcDes((byte) 9, data, EPedDesMode.ENCRYPT));
    }

    @Test
    public void externalPedLongMacs() throws Exception {
        ExternalPinpad.attach();
        IPed ped = dal.getPed(EPedType.EXTERNAL_TYPEA);
        writeKeysAndCheck(ped);
        // a block refused on the pad (no key 9) leaves the default mode for the MAC after it
        byte[] data = new byte[256];
        // A fixed seed keeps the 256 bytes the same on every run.
        new Random(3).nextBytes(data);
        // Index 9 holds no key on the pad; the MODE_00 MAC that follows must still match the CBC
        // result, showing the refused MODE_02 call left no mode behind.
        assertPedError(EPedDevException.PED_ERR_EX_A_NOT_EXIST, () -> ped.getMac((byte) 9, data, EPedMacMode.MODE_02));
        byte[] cbc = jdk("DESede/CBC/NoPadding", WK, new byte[8], Arrays.copyOf(DATA, 24), true);
        assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), ped.getMac((byte) 2, DATA, EPedMacMode.MODE_00));

        // DUKPT MAC over 200 bytes: the same result and KSN as the internal PED with the same key
        byte[] ipek = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
        byte[] ksn = hex("FFFF9876543210E00000");
        // The same IPEK and KSN are written to both PEDs at index 2, so each starts from the same
        // DUKPT state and one MAC over the first 200 bytes must give the same result and KSN.
        IPed internal = dal.getPed(EPedType.INTERNAL);
        internal.writeTIK((byte) 2, (byte) 0, ipek, ksn, ECheckMode.KCV_NONE, null);
        ped.writeTIK((byte) 2, (byte) 0, ipek, ksn, ECheckMode.KCV_NONE, null);
        byte[] macData = Arrays.copyOf(data, 200);
        DUKPTResult expected = internal.getDUPKTMac((byte) 2, macData, EDUKPTMacMode.MODE_00);
        DUKPTResult got = ped.getDUPKTMac((byte) 2, macData, EDUKPTMacMode.MODE_00);
        assertEquals(toHex(expected.getResult()), toHex(got.getResult()));
        assertEquals(toHex(expected.getKsn()), toHex(got.getKsn()));
    }

    @Test
    public void externalPedDisabledSendsNoSmCommand() throws Exception {
        ExternalPinpad.attach();
        IPed ped = dal.getPed(EPedType.EXTERNAL_TYPEA);
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // Disabling the PED module for this package must make SM3 and SM2 key generation fail with
        // ERROR_DISABLED. The `finally` re-enables it so later tests sharing the `InternalService`
        // singleton are not affected.
        InternalService.getInstance().setModuleEnabled(app, "PED", false);
        try {
            assertPedError(EPedDevException.ERROR_DISABLED, () -> ped.SM3(DATA, (byte) 0));
            assertPedError(EPedDevException.ERROR_DISABLED, () -> ped.genSM2KeyPair(5));
        } finally {
            InternalService.getInstance().setModuleEnabled(app, "PED", true);
        }
    }

    @Test
    public void externalPedTextEntry() throws Exception {
        ExternalPinpad.attach();
        IPed ped = dal.getPed(EPedType.EXTERNAL_TYPEA);
        // `inputStr` returns the typed digits as text, and an enter with nothing typed returns the
        // empty string rather than failing.
        PedKeypad.type("42");
        PedKeypad.enter();
        assertEquals("42", ped.inputStr((byte) 0, (byte) 0, (byte) 0, 0));
        PedKeypad.enter(); // confirmed with nothing typed
        assertEquals("", ped.inputStr((byte) 0, (byte) 0, (byte) 0, 0));
    }

    /** ANSI X9.24 test data: BDK 0123456789ABCDEFFEDCBA9876543210, KSN FFFF9876543210E00000. */
    @Test
    public void dukptPinBlockMatchesTheX924Vector() throws Exception {
        // TIK 1 is loaded with the test vector's IPEK and initial KSN.
        IPed ped = dal.getPed(EPedType.INTERNAL);
        byte[] ipek = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
        ped.writeTIK((byte) 1, (byte) 0, ipek, hex("FFFF9876543210E00000"), ECheckMode.KCV_NONE, null);
        PedKeypad.type("1234");
        PedKeypad.enter();
        // With the _INC mode the returned KSN is one past the written one, ending 00001 rather
        // than 00000, and the PIN block is the vector's result for that KSN.
        DUKPTResult r = ped.getDUKPTPin((byte) 1, "4", PAN, EDUKPTPinMode.ISO9564_0_INC, 5000);
        assertEquals("FFFF9876543210E00001", toHex(r.getKsn()));
        assertEquals("1B9C1845EB993A7A", toHex(r.getResult()));
    }

    /** RSA recover with a written key matches the JDK's raw RSA; an SM2 pair signs and verifies. */
    @Test
    public void rsaRecoverAndSm2SignatureInTheInternalPed() throws Exception {
        IPed ped = dal.getPed(EPedType.INTERNAL);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        RSAPrivateKey pvt = (RSAPrivateKey) g.generateKeyPair().getPrivate();
        RSAKeyInfo key = new RSAKeyInfo();
        // A 1024-bit modulus gives 129 bytes from `toByteArray`, a leading zero sign byte then 128
        // value bytes; range 1..129 keeps the 128 value bytes.
        key.setModulus(Arrays.copyOfRange(pvt.getModulus().toByteArray(), 1, 129));
        key.setModulusLen(128);
        // The exponent is written with whatever length `toByteArray` gives, its own length
        // recorded alongside.
        byte[] exp = pvt.getPrivateExponent().toByteArray();
        key.setExponent(exp);
        key.setExponentLen(exp.length);
        ped.writeRSAKey((byte) 1, key);
        byte[] input = new byte[128];
        new Random(7).nextBytes(input);
        // Raw RSA needs an input below the modulus; a zero top byte makes the 128-byte value
        // smaller than any 1024-bit modulus, so the JDK's decrypt accepts it.
        input[0] = 0; // below the modulus
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, pvt);
        // `RSARecover` with the private exponent must equal the JDK's raw RSA decrypt of the same
        // 128 bytes.
        assertArrayEquals(rsa.doFinal(input), ped.RSARecover((byte) 1, input).getData());

        // Generates an SM2 pair at index 5, signs with it and verifies; after one bit of the
        // signature is flipped, `SM2Verify` throws with the KCV_CHECK_FAIL code.
        ped.genSM2KeyPair(5);
        byte[] uid = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        byte[] sig = ped.SM2Sign((byte) 0, (byte) 5, uid, DATA);
        ped.SM2Verify((byte) 5, uid, DATA, sig);
        sig[7] ^= 1;
        assertPedError(EPedDevException.PED_ERR_KCV_CHECK_FAIL, () -> ped.SM2Verify((byte) 5, uid, DATA, sig));
    }

    @Test
    public void pedModeDecidesWhatTheDalHandsOut() {
        // Mode 1 gives only the plain PED, mode 2 only key isolation, and mode 3 both, with an
        // external PED as well.
        InternalService.getInstance().setPedMode(1);
        assertNotNull(dal.getPed(EPedType.INTERNAL));
        assertNull(dal.getPedKeyIsolation(EPedType.INTERNAL));
        InternalService.getInstance().setPedMode(2);
        assertNull(dal.getPed(EPedType.INTERNAL));
        assertNotNull(dal.getPedKeyIsolation(EPedType.INTERNAL));
        InternalService.getInstance().setPedMode(3);
        assertNotNull(dal.getPed(EPedType.EXTERNAL_TYPEA));
        assertNotNull(dal.getPedKeyIsolation(EPedType.INTERNAL));
    }

    @Test
    public void internalServiceIsAwaitedWhileItStarts() {
        // no app offers the service's start intent; the service is found from the third poll on
        PaxSettingsService.startInternalServiceAt(SystemClock.uptimeMillis() + 300);
        try {
            assertNotNull(ServiceUtils.getInternalServiceProvider(RuntimeEnvironment.getApplication()));
        } finally {
            PaxSettingsService.startInternalServiceAt(0);
        }
    }

    @Test
    public void keyIsolationAllocatesAndReleasesSlots() throws Exception {
        // Key isolation needs mode 2 or 3; mode 2 here means only the isolation object is handed
        // out.
        InternalService.getInstance().setPedMode(2);
        IPedKeyIsolation iso = dal.getPedKeyIsolation(EPedType.INTERNAL);
        // The same TMK then TDK chain as in the plain PED, but through logical indexes 7 and 8,
        // which the isolation layer maps to physical slots.
        iso.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TMK, (byte) 7, TMK, ECheckMode.KCV_NONE, null);
        iso.writeKey(EPedKeyType.TMK, (byte) 7, EPedKeyType.TDK, (byte) 8,
                jdk("DESede/ECB/NoPadding", TMK, null, WK, true), ECheckMode.KCV_NONE, null);
        byte[] data = Arrays.copyOf(DATA, 16);
        assertArrayEquals(jdk("DESede/ECB/NoPadding", WK, null, data, true),
                iso.calcDes((byte) 8, data, EPedDesMode.ENCRYPT));

        // The one TWK allocated is logical 8, sub type 3, with a physical id above 0. No lock
        // owner remains once these calls have returned.
        List<AllocatedKeyInfo> twk = iso.getAllocatedKeys(EPedKeySort.TWK);
        assertEquals(1, twk.size());
        assertEquals(8, twk.get(0).getLogicalId());
        assertEquals(3, twk.get(0).getSubType());
        assertTrue(twk.get(0).getPhysicalId() > 0);
        assertNull(InternalService.getInstance().lockOwner());
        // a logical index never written has no slot
        assertPedError(EPedDevException.PED_ERR_NO_KEY, () -> iso.calcDes((byte) 9, data, EPedDesMode.ENCRYPT));

        // `erase` returns true and frees every slot: no TWK or TMK stays allocated, and the TDK at
        // logical 8 is gone.
        assertTrue(iso.erase());
        assertTrue(iso.getAllocatedKeys(EPedKeySort.TWK).isEmpty());
        assertTrue(iso.getAllocatedKeys(EPedKeySort.TMK).isEmpty());
        assertPedError(EPedDevException.PED_ERR_NO_KEY, () -> iso.calcDes((byte) 8, data, EPedDesMode.ENCRYPT));
    }

    /** A failed write to an index that already holds a key leaves that key reachable. */
    @Test
    public void keyIsolationKeepsTheOldKeyWhenAnOverwriteFails() throws Exception {
        InternalService.getInstance().setPedMode(2);
        IPedKeyIsolation iso = dal.getPedKeyIsolation(EPedType.INTERNAL);
        // Zero bytes are the data each `getKCV` enciphers, so the same KCV before and after means
        // the same key.
        byte[] zeros = new byte[8];
        byte[] badKcv = {1, 2, 3};
        iso.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TMK, (byte) 11, TMK, ECheckMode.KCV_NONE, null);
        byte[] tmkKcv = iso.getKCV(EPedKeyType.TMK, (byte) 11, (byte) 0, zeros);
        assertPedError(EPedDevException.PED_ERR_KCV_CHECK_FAIL, () -> iso.writeKey(EPedKeyType.TLK, (byte) 0,
                EPedKeyType.TMK, (byte) 11, WK, ECheckMode.KCV_ENCRYPT_0, badKcv));
        assertArrayEquals(tmkKcv, iso.getKCV(EPedKeyType.TMK, (byte) 11, (byte) 0, zeros));

        // TDK 12 holds WK; the overwrite from unwritten TMK 99 fails with NO_KEY, and the last
        // check shows TDK 12 still enciphers zeros as WK does.
        iso.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TDK, (byte) 12, WK, ECheckMode.KCV_NONE, null);
        assertPedError(EPedDevException.PED_ERR_NO_KEY, () -> iso.writeKey(EPedKeyType.TMK, (byte) 99,
                EPedKeyType.TDK, (byte) 12, WK, ECheckMode.KCV_NONE, null));
        // a variant with no check value, then one from a source never written
        iso.writeKeyVar(EPedKeyType.TDK, (byte) 12, (byte) 14, TMK, ECheckMode.KCV_NONE, null);
        byte[] varKcv = iso.getKCV(EPedKeyType.TDK, (byte) 14, (byte) 0, zeros);
        assertPedError(EPedDevException.PED_ERR_NO_KEY, () ->
                iso.writeKeyVar(EPedKeyType.TDK, (byte) 98, (byte) 14, TMK, ECheckMode.KCV_NONE, null));
        assertArrayEquals(varKcv, iso.getKCV(EPedKeyType.TDK, (byte) 14, (byte) 0, zeros));
        assertArrayEquals(jdk("DESede/ECB/NoPadding", WK, null, zeros, true),
                iso.getKCV(EPedKeyType.TDK, (byte) 12, (byte) 0, zeros));

        byte[] ksn = hex("FFFF9876543210E00000");
        iso.writeTIK((byte) 1, (byte) 0, hex("6AC292FAA1315B4D858AB3A3D7D5933A"), ksn, ECheckMode.KCV_NONE, null);
        assertPedError(EPedDevException.PED_ERR_KCV_CHECK_FAIL, () -> iso.writeTIK((byte) 1, (byte) 0,
                hex("6AC292FAA1315B4D858AB3A3D7D5933A"), ksn, ECheckMode.KCV_ENCRYPT_0, badKcv));
        // The failed TIK rewrite leaves the first write's KSN in place.
        assertArrayEquals(ksn, iso.getDUKPTKsn((byte) 1));

        RSAKeyInfo rsa = new RSAKeyInfo();
        // A 2-byte modulus and a 1-byte exponent, enough for `readRSAKey` to report a length;
        // `genRSAKey` with length 0 fails with KEY_LEN and leaves both slots 3 and 4 at modulus
        // length 2.
        rsa.setModulus(hex("C4F1"));
        rsa.setModulusLen(2);
        rsa.setExponent(hex("03"));
        rsa.setExponentLen(1);
        iso.writeRSAKey((byte) 3, rsa);
        iso.writeRSAKey((byte) 4, rsa);
        assertPedError(EPedDevException.PED_ERR_KEY_LEN, () -> iso.genRSAKey((byte) 3, (byte) 4, (short) 0, (byte) 3));
        assertEquals(2, iso.readRSAKey((byte) 3).getModulusLen());
        assertEquals(2, iso.readRSAKey((byte) 4).getModulusLen());

        iso.writeAesKey(EPedKeyType.TLK, (byte) 0, (byte) 5, WK, EAesCheckMode.KCV_NONE, null);
        // The AES KCV enciphers 16 zero bytes, one AES block; the failed write to AES index 5 from
        // unwritten TMK 97 leaves it unchanged.
        byte[] aesKcv = iso.getKCV(EPedKeyType.TAESK, (byte) 5, (byte) 0, new byte[16]);
        assertPedError(EPedDevException.PED_ERR_NO_KEY, () ->
                iso.writeAesKey(EPedKeyType.TMK, (byte) 97, (byte) 5, TMK, EAesCheckMode.KCV_NONE, null));
        assertArrayEquals(aesKcv, iso.getKCV(EPedKeyType.TAESK, (byte) 5, (byte) 0, new byte[16]));
        // erase blanks the DUKPT key as well
        assertTrue(iso.erase());
    }

    /**
     * Lets a lambda throw the checked `PedDevException` so it can be passed to `assertPedError`.
     */
    private interface PedCall {
        void run() throws PedDevException;
    }

    /**
     * Errors are matched by device code rather than by exception identity. The `AssertionError`
     * from `fail` is not a `PedDevException`, so a call that returns normally still fails the
     * test.
     */
    private static void assertPedError(EPedDevException expected, PedCall call) {
        try {
            call.run();
            fail("expected " + expected);
        } catch (PedDevException e) {
            assertEquals(expected.getErrCode(), e.getErrCode());
        }
    }

    /**
     * The JDK's DESede takes 24-byte keys; the 16-byte K1K2 becomes K1K2K1 by copying its first 8
     * bytes to 16..23. A null IV means a mode without one, such as ECB; otherwise the IV is passed
     * for CBC.
     */
    private static byte[] jdk(String transformation, byte[] key16, byte[] iv, byte[] data, boolean encrypt)
            throws Exception {
        byte[] k24 = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, k24, 16, 8);
        Cipher c = Cipher.getInstance(transformation);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (iv == null) {
            c.init(mode, new SecretKeySpec(k24, "DESede"));
        } else {
            c.init(mode, new SecretKeySpec(k24, "DESede"), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    /**
     * Two hex characters per byte, upper or lower case; with an odd length the last character is
     * dropped, since the array has length / 2 bytes.
     */
    private static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    /**
     * `%02X` on a byte formats it unsigned, so -1 gives "FF" and 10 gives "0A", two upper-case
     * characters per byte.
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}

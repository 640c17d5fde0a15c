/*
 * Exposes the PIN entry device (PED) through the IPed interface by forwarding each call to the
 * PedManager singleton and MiscSettings. Almost every public method first calls ensurePedEnabled,
 * which throws if the "PED" module is disabled. It then converts DAL enums to the raw bytes and
 * ints the device API expects, and turns any PedException code into a PedDevException through
 * DevErrorMapper. The PIN entry methods differ in one case: a -305 code returns null instead of
 * throwing. Key presses made during PIN entry arrive as broadcasts, which pinEventReceiver turns
 * into EKeyCode values for the registered IPedInputPinListener.
 */
package com.pax.dal.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pax.api.MiscException;
import com.pax.api.MiscSettings;
import com.pax.api.PedException;
import com.pax.api.PedManager;
import com.pax.api.model.RSA_PINKEY;
import com.pax.api.model.ST_AES_KEY_INFO;
import com.pax.api.model.ST_KCV_INFO;
import com.pax.api.model.ST_KEY_INFO;
import com.pax.api.model.ST_RSA_KEY;
import com.pax.dal.IPed;
import com.pax.dal.entity.DUKPTResult;
import com.pax.dal.entity.EAesCheckMode;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.ECryptOperate;
import com.pax.dal.entity.ECryptOpt;
import com.pax.dal.entity.EDUKPTDesMode;
import com.pax.dal.entity.EDUKPTMacMode;
import com.pax.dal.entity.EDUKPTPinMode;
import com.pax.dal.entity.EFuncKeyMode;
import com.pax.dal.entity.EIdKeycCalcMode;
import com.pax.dal.entity.EKeyCode;
import com.pax.dal.entity.EPedDesMode;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.RSAKeyInfo;
import com.pax.dal.entity.RSAPinKey;
import com.pax.dal.entity.RSARecoverInfo;
import com.pax.dal.entity.SM2KeyPair;
import com.pax.dal.exceptions.EPedDevException;
import com.pax.dal.exceptions.PedDevException;
import com.pax.dal.impl.utils.PosApiUtils;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.impl.utils.Utils;

/**
 * Process-wide singleton built by getInstance. Its only mutable state is the listener field and
 * the receiver registration that goes with it, so every caller of getInstance shares the same
 * listener slot.
 */
class PedImpl implements IPed {

    /**
     * Used both for the module-enabled check and for registering and unregistering
     * pinEventReceiver. Because of the singleton, this is always the Context passed on the first
     * getInstance call.
     */
    private Context context;

    /**
     * Null exactly when pinEventReceiver is not registered; setInputPinListener keeps these two in
     * step.
     */
    private IPedInputPinListener inputPinListener;

    private static PedImpl instance = null;

    /**
     * Synchronized so that two threads racing on the first call cannot build two instances. Later
     * calls ignore their context argument and return the existing object.
     */
    synchronized public static PedImpl getInstance(Context context) {
        if (instance == null) {
            instance = new PedImpl(context);
        }
        return instance;
    }

    private PedImpl(Context context) {
        this.context = context;
    }

    /**
     * Shared guard placed at the top of nearly every operation, so a disabled module fails with
     * ERROR_DISABLED before the device is touched.
     */
    private void ensurePedEnabled() throws PedDevException {
        if (!ServiceUtils.isModuleEnable("PED", context)) {
            throw new PedDevException(EPedDevException.ERROR_DISABLED);
        }
    }

    /**
     * Packs the key transfer into ST_KEY_INFO (source key that protects it, destination slot, key
     * bytes) and the check data into ST_KCV_INFO, then hands both to the device in one call. If
     * keyValue is longer than aucDstKeyValue, System.arraycopy throws an index exception that the
     * PedException catch does not convert.
     */
    @Override
    public void writeKey(EPedKeyType srcKeyType, byte srcKeyIndex, EPedKeyType dstKeyType,
                         byte dstKeyIndex, byte[] keyValue, ECheckMode checkMode, byte[] checkData)
            throws PedDevException {
        ensurePedEnabled();
        try {
            ST_KEY_INFO key_info = new ST_KEY_INFO();
            key_info.ucSrcKeyType = srcKeyType.getPedkeyType();
            key_info.ucSrcKeyIdx = srcKeyIndex;
            key_info.ucDstKeyType = dstKeyType.getPedkeyType();
            key_info.ucDstKeyIdx = dstKeyIndex;
            key_info.iDstKeyLen = keyValue.length;
            System.arraycopy(keyValue, 0
                    , key_info.aucDstKeyValue, 0, keyValue.length);

            // Check data is laid out in one of two ways. KCV_MAC_INPUT_DATA copies it raw from
            // offset 0. Every other non-NONE mode stores a length byte first, so 4 bytes of check
            // data become buf[0]=4 followed by buf[1..4].
            ST_KCV_INFO kcv_info = new ST_KCV_INFO();
            kcv_info.iCheckMode = checkMode.getCheckMode();

            // With KCV_NONE the buffer is left untouched and checkData may be null.
            if (checkMode != ECheckMode.KCV_NONE) {
                if (checkData == null) {
                    throw new PedDevException(EPedDevException.DEVICES_ERR_UNEXPECTED);
                }
                if (checkMode == ECheckMode.KCV_MAC_INPUT_DATA) {
                    System.arraycopy(checkData, 0
                            , kcv_info.aucCheckBuf, 0, checkData.length);
                }
                else {
                    kcv_info.aucCheckBuf[0] = (byte) checkData.length;
                    System.arraycopy(checkData, 0
                            , kcv_info.aucCheckBuf, 1, checkData.length);
                }
            }

            PedManager.getInstance().pedWriteKey(key_info, kcv_info);
        } catch (PedException e) {
            e.printStackTrace();

            // Translates the device's numeric exceptionCode into the DAL enum, so callers only
            // ever see PedDevException. The stack trace is printed first because the original
            // exception is not chained into the new one.
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Same KCV layout rules as writeKey, but the TIK value and IV are passed straight to
     * PedManager instead of being packed into a key-info struct.
     */
    @Override
    public void writeTIK(byte tIndex, byte tKIndex, byte[] tikValue, byte[] iv, ECheckMode checkMode, byte[] checkData)
            throws PedDevException {
        ensurePedEnabled();

        try {
            ST_KCV_INFO kcv_info = new ST_KCV_INFO();
            kcv_info.iCheckMode = checkMode.getCheckMode();

            if (checkMode != ECheckMode.KCV_NONE) {
                if (checkData == null) {
                    throw new PedDevException(EPedDevException.DEVICES_ERR_UNEXPECTED);
                }
                if (checkMode == ECheckMode.KCV_MAC_INPUT_DATA) {
                    System.arraycopy(checkData, 0
                            , kcv_info.aucCheckBuf, 0, checkData.length);
                }
                else {
                    kcv_info.aucCheckBuf[0] = (byte) checkData.length;
                    System.arraycopy(checkData, 0
                            , kcv_info.aucCheckBuf, 1, checkData.length);
                }
            }

            PedManager.getInstance().pedWriteTIK(tIndex, tKIndex, tikValue, iv, kcv_info);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Prompts for a PIN on the device and returns the encrypted PIN block built with the key at
     * keyIndex, the given PAN block and the allowed lengths in pinLimit.
     */
    @Override
    public byte[] getPinBlock(byte keyIndex, String panBlock, byte[] pinLimit, EPinBlockMode pinBlockMode
            , int timeoutMs) throws PedDevException {
        ensurePedEnabled();

        try {
            return PedManager.getInstance().pedGetPinBlock(keyIndex, panBlock, pinLimit
                    , pinBlockMode.getPinBlockMode(), timeoutMs);
        } catch (PedException e) {
            e.printStackTrace();
            // Callers must treat a null return as a normal outcome distinct from an error; every
            // other failure code is mapped and thrown.
            if (e.exceptionCode == -305) {
                // cancelled input yields null instead of an exception
                return null;
            }
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Computes a MAC over macBlock with the key at keyIndex; the enum is reduced to the device's
     * mode value.
     */
    @Override
    public byte[] getMac(byte keyIndex, byte[] macBlock, EPedMacMode pedMacMode) throws PedDevException {
        ensurePedEnabled();

        try {
            return PedManager.getInstance().pedGetMac(keyIndex, macBlock, pedMacMode.getPedMacMode());
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    @Override
    public byte[] calcDes(byte keyIndex, byte[] srcData, EPedDesMode mode) throws PedDevException {
        ensurePedEnabled();

        try {
            return PedManager.getInstance().pedCalcDES(keyIndex, srcData, mode.getPedDesMode());
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Raw-mode DES overload. Modes 0 and 1 go straight to the device, while CBC is built here on
     * top of single-block ECB calls. Any mode outside 0–3 falls through every branch and returns
     * null.
     */
    @Override
    public byte[] calcDes(byte keyIndex, byte[] iv, byte[] data, byte mode) throws PedDevException {
        ensurePedEnabled();
        // A missing IV becomes eight zero bytes, which makes CBC's first block behave like plain
        // ECB.
        if (iv == null) {
            iv = new byte[8];
        }
        try {
            // modes 0/1 are ECB decrypt/encrypt in the PED, modes 2/3 chain blocks for CBC
            if (mode == 0) {
                return PedManager.getInstance().pedCalcDES(keyIndex, data, mode);
            }
            if (mode == 1) {
                return PedManager.getInstance().pedCalcDES(keyIndex, data, mode);
            }
            if (mode == 2) {
                return cbcDecrypt(keyIndex, iv, data);
            }
            if (mode == 3) {
                return cbcEncrypt(keyIndex, iv, data);
            }
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * CBC encryption done one block at a time with PED ECB encryption (mode 1). Each plaintext
     * block is XORed with the previous ciphertext (at first the IV), encrypted, and that
     * ciphertext becomes the next chaining value. A 16-byte input takes two device calls: c1 =
     * E(p1 xor iv), then c2 = E(p2 xor c1).
     */
    private static byte[] cbcEncrypt(byte keyIndex, byte[] iv, byte[] data) throws Exception {
        int offset = 0;
        // Length must be a whole number of 8-byte DES blocks. An empty array passes this check and
        // yields an empty result without calling the device.
        if (data == null || data.length % 8 != 0) {
            throw new Exception("data length error");
        }
        byte[] result = new byte[data.length];
        try {
            for (; offset < data.length; offset += 8) {
                byte[] block = new byte[8];
                System.arraycopy(data, offset, block, 0, 8);
                byte[] xored = Utils.xor(block, iv, 8);
                // Reassigning iv to the device output carries the chain forward. The copy below
                // reads 8 bytes from that output, so the device must return at least one full
                // block.
                iv = PedManager.getInstance().pedCalcDES(keyIndex, xored, (byte) 1);
                System.arraycopy(iv, 0, result, offset, 8);
            }
            return result;
        } catch (PedException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * CBC decryption with PED ECB decryption (mode 0). Each ciphertext block is decrypted and then
     * XORed with the previous ciphertext block (at first the IV) to recover the plaintext.
     */
    private static byte[] cbcDecrypt(byte keyIndex, byte[] iv, byte[] data) throws Exception {
        int offset = 0;
        if (data == null || data.length % 8 != 0) {
            throw new Exception("data length error");
        }
        byte[] result = new byte[data.length];
        try {
            while (offset < data.length) {
                byte[] block = new byte[8];
                System.arraycopy(data, offset, block, 0, 8);
                System.arraycopy(Utils.xor(PedManager.getInstance().pedCalcDES(keyIndex, block, (byte) 0), iv, 8)
                        , 0, result, offset, 8);
                offset += 8;
                // The chaining value must be the ciphertext block, not the decrypted output, and
                // it is updated only after the XOR above has used the old value. Keeping the
                // reference is sound because each iteration allocates a new block array.
                iv = block;
            }
            return result;
        } catch (PedException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * DUKPT PIN entry: the device returns both the PIN block and the KSN it used, and both are
     * copied into a DUKPTResult so the caller can send the KSN with the block.
     */
    @Override
    public DUKPTResult getDUKPTPin(byte keyIndex, String panBlock, byte[] pinLimit
            , EDUKPTPinMode pinMode, int timeoutMs) throws PedDevException {
        ensurePedEnabled();

        try {
            PedManager.PinDukptOutput pinOut = PedManager.getInstance().pedGetPinDukpt(keyIndex, panBlock
                    , pinLimit, pinMode.getDUKPTPinMode(), timeoutMs);
            DUKPTResult dukptResult = new DUKPTResult();
            dukptResult.setKsn(pinOut.ksnOut);
            dukptResult.setResult(pinOut.pinBlockOut);
            return dukptResult;
        } catch (PedException e) {
            e.printStackTrace();
            if (e.exceptionCode == -305) {
                // cancelled input yields null instead of an exception
                return null;
            }
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * DUKPT MAC. The output is packaged the same way as getDUKPTPin, with the KSN in ksn and the
     * MAC in result. Unlike the PIN methods it has no null-on-cancel case.
     */
    @Override
    public DUKPTResult getDUPKTMac(byte keyIndex, byte[] block, EDUKPTMacMode macMode) throws PedDevException {
        ensurePedEnabled();

        try {
            PedManager.MacDukptOutput macDukptOutput = PedManager.getInstance().pedGetMacDukpt(keyIndex
                    , block, macMode.getDUKPTMacMode());
            DUKPTResult dukptResult = new DUKPTResult();
            dukptResult.setKsn(macDukptOutput.ksnOut);
            dukptResult.setResult(macDukptOutput.macOut);
            return dukptResult;
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Unlike writeKey, the mode is a raw byte stored as-is, and srcData is always written with the
     * length-prefix layout (buf[0]=length, data from 1) whatever the mode. A null srcData fails
     * with a NullPointerException before the device is called.
     */
    @Override
    public byte[] getKCV(EPedKeyType keyType, byte keyIndex, byte mode, byte[] srcData) throws PedDevException {
        ensurePedEnabled();

        try {
            ST_KCV_INFO kcv_info = new ST_KCV_INFO();
            kcv_info.iCheckMode = mode;
            kcv_info.aucCheckBuf[0] = (byte) srcData.length;
            System.arraycopy(srcData, 0
                    , kcv_info.aucCheckBuf, 1, srcData.length);

            return PedManager.getInstance().pedGetKcv(keyType.getPedkeyType(), keyIndex, kcv_info);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Writes a key variant derived from a source key. Here any non-NONE check mode uses the
     * length-prefix layout, including KCV_MAC_INPUT_DATA, and checkData has no null check, so a
     * null with a check mode throws NullPointerException.
     */
    @Override
    public void writeKeyVar(EPedKeyType srcKeyType, byte srcKeyIndex, byte dstKeyIndex
            , byte[] keyValue, ECheckMode checkMode, byte[] checkData) throws PedDevException {
        ensurePedEnabled();

        try {
            ST_KCV_INFO kcv_info = new ST_KCV_INFO();
            kcv_info.iCheckMode = checkMode.getCheckMode();
            if (checkMode != ECheckMode.KCV_NONE) {
                kcv_info.aucCheckBuf[0] = (byte) checkData.length;
                System.arraycopy(checkData, 0
                        , kcv_info.aucCheckBuf, 1, checkData.length);
            }

            PedManager.getInstance().pedWriteKeyVar(srcKeyType.getPedkeyType(), srcKeyIndex
                    , dstKeyIndex, keyValue, kcv_info);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Returns the device's version string unchanged.
     */
    @Override
    public String getVersion() throws PedDevException {
        ensurePedEnabled();

        try {
            return PedManager.getInstance().pedGetVer();
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Not part of IPed, so it is reachable only through PedImpl itself. It returns true on success
     * and never returns false, because any device failure is thrown.
     */
    public boolean erase() throws PedDevException {
        ensurePedEnabled();

        try {
            PedManager.getInstance().pedErase();
            return true;
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Both values go to the device unchanged; no range checking is done here.
     */
    @Override
    public void setIntervalTime(int milliSecond, int type) throws PedDevException {
        ensurePedEnabled();

        try {
            PedManager.getInstance().pedSetIntervaltime(milliSecond, type);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Reduces the enum to the device's function-key mode value.
     */
    @Override
    public void setFunctionKey(EFuncKeyMode mode) throws PedDevException {
        ensurePedEnabled();

        try {
            PedManager.getInstance().pedSetFunctionKey(mode.getFuncKeyMode());
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * PosApiUtils converts the DAL RSAKeyInfo into the device struct before the key is stored at
     * index.
     */
    @Override
    public void writeRSAKey(byte index, RSAKeyInfo key) throws PedDevException {
        ensurePedEnabled();

        try {
            ST_RSA_KEY st_rsa_key = PosApiUtils.toSt_rsa_key(key);
            PedManager.getInstance().pedWriteRsaKey(index, st_rsa_key);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Runs the raw RSA operation with the key stored at index on modSrc. The resulting data and
     * the key info the device reports are copied into one RSARecoverInfo.
     */
    @Override
    public RSARecoverInfo RSARecover(byte index, byte[] modSrc) throws PedDevException {
        ensurePedEnabled();

        RSARecoverInfo rsaRecoverInfo;
        try {
            PedManager.RsaRecoverOutput rsaRecoverOutput = PedManager.getInstance().pedRsaRecover(index
                    , modSrc);
            rsaRecoverInfo = new RSARecoverInfo();
            rsaRecoverInfo.setData(rsaRecoverOutput.pucData);
            rsaRecoverInfo.setKeyInfo(rsaRecoverOutput.pucKeyInfo);
            return rsaRecoverInfo;
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * DUKPT DES operation. As with the other DUKPT calls, the KSN in use is returned alongside the
     * output data.
     */
    @Override
    public DUKPTResult calcDUKPTDes(byte keyIndex, byte ksnIndex, byte[] inData, byte[] iv
            , EDUKPTDesMode mode) throws PedDevException {
        ensurePedEnabled();

        try {
            PedManager.DukptDesOutput dukptDesOutput = PedManager.getInstance().pedDukptDes(keyIndex
                    , ksnIndex, inData, iv, mode.getDUKPTDesMode());
            DUKPTResult dukptResult = new DUKPTResult();
            dukptResult.setKsn(dukptDesOutput.ksnOut);
            dukptResult.setResult(dukptDesOutput.dataOut);
            return dukptResult;
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Reads the current KSN for the DUKPT key at keyIndex without changing it.
     */
    @Override
    public byte[] getDUKPTKsn(byte keyIndex) throws PedDevException {
        ensurePedEnabled();
        try {
            return PedManager.getInstance().pedGetDukptKSN(keyIndex);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Advances the KSN on the device; later DUKPT operations on this key use the new value.
     */
    @Override
    public void incDUKPTKsn(byte keyIndex) throws PedDevException {
        ensurePedEnabled();

        try {
            PedManager.getInstance().pedDukptIncreaseKsn(keyIndex);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Offline plaintext PIN verification. Unlike getPinBlock, code -305 gets no special handling
     * here, so a cancelled entry is thrown as a mapped exception.
     */
    @Override
    public byte[] verifyPlainPin(byte displayMode, String amount, byte minLength, int timeoutMillis)
            throws PedDevException {
        ensurePedEnabled();

        try {
            return PedManager.getInstance().pedVerifyPlainPin(displayMode, amount, minLength
                    , timeoutMillis);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Enciphered offline PIN verification. The DAL RSAPinKey is converted to the device struct
     * first; as in verifyPlainPin, every failure code is thrown.
     */
    @Override
    public byte[] verifyCipherPin(byte index, String random, RSAPinKey rsaPinKey
            , byte minLength, int timeoutMillis) throws PedDevException {
        ensurePedEnabled();

        try {
            RSA_PINKEY rsa_pinkey = PosApiUtils.toRsa_pinkey(rsaPinKey);
            return PedManager.getInstance().pedVerifyCipherPin(index, random, rsa_pinkey, minLength
                    , timeoutMillis);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Accepts and ignores the mode, and does not check whether the module is enabled.
     */
    @Override
    public void setExMode(int mode) {
        // do nothing
    }

    /**
     * Performs only the enabled check, so on a disabled module it still throws even though nothing
     * is cleared.
     */
    @Override
    public void clearScreen() throws PedDevException {
        ensurePedEnabled();
        // do nothing
    }

    /**
     * Always returns an empty string when the module is enabled; no input is collected.
     */
    @Override
    public String inputStr(byte mode, byte timeout, byte maxLen, int inputType) throws PedDevException {
        ensurePedEnabled();
        // do nothing
        return "";
    }

    @Override
    public void showStr(byte x, byte y, String content) throws PedDevException {
        ensurePedEnabled();
        // do nothing
    }

    /**
     * Registration follows the change between null and non-null. Setting the first listener
     * registers the receiver, clearing it unregisters, and replacing one listener with another
     * keeps the existing registration. Calling twice with non-null values therefore never
     * registers twice, and unregistering happens only while registered.
     */
    @Override
    public void setInputPinListener(IPedInputPinListener listener) {
        if (inputPinListener == null && listener != null) {
            context.registerReceiver(pinEventReceiver, new IntentFilter("com.pax.intent.action.PINPEDEVENT"));
        } else if (inputPinListener != null && listener == null) {
            context.unregisterReceiver(pinEventReceiver);
        }
        inputPinListener = listener;
    }

    /**
     * Always returns null once the enabled check passes.
     */
    @Override
    public String getSN() throws PedDevException {
        ensurePedEnabled();
        return null;
    }

    /**
     * Unlike most methods, a disabled module is ignored silently instead of raising
     * ERROR_DISABLED, and a MiscException is only printed, so the caller never learns whether the
     * settings took effect.
     */
    @Override
    public void showInputBox(boolean isNeedToShow, String message) {
        if (ServiceUtils.isModuleEnable("PED", context)) {
            try {
                MiscSettings.setDisplayPedBody(isNeedToShow);
                MiscSettings.setPedTitle(message);
            } catch (MiscException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * keyIndex arrives as an int but the device takes a short, so out-of-range values are rejected
     * first. For example, 40000 is above 32767 and is refused with the mapped code, whereas 100 is
     * narrowed to (short) 100 unchanged.
     */
    @Override
    public SM2KeyPair genSM2KeyPair(int keyIndex) throws PedDevException {
        ensurePedEnabled();

        if (keyIndex < Short.MIN_VALUE || keyIndex > Short.MAX_VALUE) {
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(-10000);
            throw new PedDevException(ePedDevException);
        }
        try {
            PedManager.SM2KeyPairOutput sm2KeyPairOutput = PedManager.getInstance()
                    .pedGenSM2KeyPair((short) keyIndex);
            SM2KeyPair ret = new SM2KeyPair();
            ret.setPubKey(sm2KeyPairOutput.pubKey);
            ret.setPvtKey(sm2KeyPairOutput.pvtKey);
            return ret;
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }

    }

    /**
     * Imports an SM2-protected key, using the source key type and index to unwrap it into the
     * destination type and index.
     */
    @Override
    public void writeSM2CipherKey(EPedKeyType srcType, byte srcIndex, EPedKeyType dstType, byte dstIndex
            , byte[] keyData) throws PedDevException {
        ensurePedEnabled();
        try {
            PedManager.getInstance().pedWriteSM2CipherKey(srcType.getPedkeyType(), srcIndex
                    , dstType.getPedkeyType(), dstIndex, keyData);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Stores SM2 key material at dstIndex; type selects which part of the key keyData holds.
     */
    @Override
    public void writeSM2Key(byte dstIndex, EPedKeyType type, byte[] keyData) throws PedDevException {
        ensurePedEnabled();
        try {
            PedManager.getInstance().pedWriteSM2Key(dstIndex, type.getPedkeyType(), keyData);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Returns the signature produced by the device from baseData and signerData with the key at
     * keyIndex.
     */
    @Override
    public byte[] SM2Sign(byte signMode, byte keyIndex, byte[] baseData, byte[] signerData)
            throws PedDevException {
        ensurePedEnabled();
        try {
            return PedManager.getInstance().pedSM2Sign(signMode, keyIndex, baseData, signerData);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Has no return value: success is the absence of an exception, and a failed verification
     * arrives as a mapped PedDevException.
     */
    @Override
    public void SM2Verify(byte keyIndex, byte[] signerData, byte[] r, byte[] s) throws PedDevException {
        ensurePedEnabled();
        try {
            PedManager.getInstance().pedSM2Verify(keyIndex, signerData, r, s);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * updateFlag is passed through unchanged to control how the device treats this chunk in its
     * hash sequence.
     */
    @Override
    public byte[] SM3(byte[] data, byte updateFlag) throws PedDevException {
        ensurePedEnabled();
        try {
            return PedManager.getInstance().pedSM3(data, updateFlag);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * SM-algorithm MAC over sm3Data using sm3Iv; cbcIndex goes to the device unchanged.
     */
    @Override
    public byte[] getMacSM(byte keyIndex, byte[] sm3Data, byte[] sm3Iv, byte cbcIndex)
            throws PedDevException {
        ensurePedEnabled();
        try {
            return PedManager.getInstance().pedGetMacSM(keyIndex, sm3Data, sm3Iv, cbcIndex);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * The enum is reduced to the device value that chooses between encrypt and decrypt.
     */
    @Override
    public byte[] SM2Recover(byte keyIndex, byte[] cryptData, ECryptOperate cryptOperate)
            throws PedDevException {
        ensurePedEnabled();
        try {
            return PedManager.getInstance().pedSM2Recover(keyIndex, cryptData, cryptOperate.getCryptOperate());
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Packs the direction and chaining mode into one operate byte: ECB decrypt 0x00, ECB encrypt
     * 0x01, CBC decrypt 0x02, CBC encrypt 0x03. So ENCRYPT with CBC sends 0x03.
     */
    @Override
    public byte[] SM4(byte keyIndex, byte[] data, byte[] iv, ECryptOperate dataOperate, ECryptOpt cryptOpt)
            throws PedDevException {
        ensurePedEnabled();
        byte operateByte = 0x00;
        try {
            if (dataOperate == ECryptOperate.DECRYPT && cryptOpt == ECryptOpt.ECB) {
                operateByte = 0x00;
            } else if (dataOperate == ECryptOperate.ENCRYPT && cryptOpt == ECryptOpt.ECB) {
                operateByte = 0x01;
            } else if (dataOperate == ECryptOperate.DECRYPT && cryptOpt == ECryptOpt.CBC) {
                operateByte = 0x02;
            } else if (dataOperate == ECryptOperate.ENCRYPT && cryptOpt == ECryptOpt.CBC) {
                operateByte = 0x03;
            } else {
                // Any other pair, such as one using OFB, is refused with PED_ERR_UNSPT_CMD before
                // the device is called.
                throw new PedDevException(EPedDevException.PED_ERR_UNSPT_CMD);
            }
            return PedManager.getInstance().pedSM4(keyIndex, data, iv, operateByte);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * SM4 variant of getPinBlock, with the same -305-to-null rule.
     */
    @Override
    public byte[] getPinBlockSM4(byte keyIndex, String dataIn, byte[] ifSupportSM4, EPinBlockMode pinMode
            , int timeoutMs) throws PedDevException {
        ensurePedEnabled();
        try {
            return PedManager.getInstance().pedGetPinBlockSM4(keyIndex, dataIn, ifSupportSM4, pinMode
                    .getPinBlockMode(), timeoutMs);
        } catch (PedException e) {
            e.printStackTrace();
            if (e.exceptionCode == -305) {
                // cancelled input yields null instead of an exception
                return null;
            }
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Asks the device to abort a PIN entry in progress. The pending PIN method then ends in
     * whatever way its own error handling dictates.
     */
    @Override
    public void cancelInput() throws PedDevException {
        ensurePedEnabled();

        try {
            PedManager.getInstance().PedInputCancel();
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * A MiscException is only printed, so the caller cannot tell whether the amount was set.
     */
    @Override
    public void setAmount(String amount) throws PedDevException {
        ensurePedEnabled();

        try {
            MiscSettings.setPedAmount(amount);
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    /**
     * As with setAmount, a failure to change the layout is printed but not reported.
     */
    @Override
    public void setKeyboardLayoutLandscape(boolean isLandscape) throws PedDevException {
        ensurePedEnabled();

        try {
            MiscSettings.setKeyboardLayoutLandscape(isLandscape);
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both inputs and the enum-derived mode are passed to the device unchanged.
     */
    @Override
    public byte[] idKeyCalc(byte keyIndex, byte[] inData, byte[] inData2
            , EIdKeycCalcMode mode) throws PedDevException {
        ensurePedEnabled();
        try {

            return PedManager.getInstance().pedIdKeyCalc(keyIndex, inData, inData2
                    , mode.getMode());
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Every check happens before the device is called, so bad arguments fail without touching the
     * PED. The destination type is always forced to TAESK, so this method only ever creates AES
     * keys.
     */
    @Override
    public void writeAesKey(EPedKeyType srcKeyType, byte srcKeyIndex, byte dstKeyIndex
            , byte[] keyValue, EAesCheckMode checkMode, byte[] checkData)
            throws PedDevException {
        ensurePedEnabled();

        // Only TLK or TMK may protect the AES key being written; any other source type is refused.
        if (srcKeyType != EPedKeyType.TLK && srcKeyType != EPedKeyType.TMK) {

            throw new PedDevException(EPedDevException.PED_ERR_SRCKEY_TYPE);
        }
        // Caps key material at 32 bytes; a 33-byte key is refused with PED_ERR_KEY_LEN, and a null
        // keyValue fails here with NullPointerException.
        if (keyValue.length > 32) {

            throw new PedDevException(EPedDevException.PED_ERR_KEY_LEN);
        }
        ST_AES_KEY_INFO st_aes_key_info = new ST_AES_KEY_INFO();
        st_aes_key_info.ucSrcKeyType = srcKeyType.getPedkeyType();
        st_aes_key_info.ucSrcKeyIdx = srcKeyIndex;
        st_aes_key_info.ucDstKeyType = EPedKeyType.TAESK.getPedkeyType();
        st_aes_key_info.ucDstKeyIdx = dstKeyIndex;
        st_aes_key_info.iDstKeyLen = keyValue.length;
        System.arraycopy(keyValue, 0
                , st_aes_key_info.aucDstKeyValue, 0, keyValue.length);

        ST_KCV_INFO kcv_info = new ST_KCV_INFO();
        kcv_info.iCheckMode = checkMode.getCheckMode();

        // Same two check-data layouts as writeKey, keyed on the AES check-mode enum.
        if (checkMode != EAesCheckMode.KCV_NONE) {
            if (checkData == null) {
                throw new PedDevException(EPedDevException.DEVICES_ERR_UNEXPECTED);
            }
            if (checkMode == EAesCheckMode.KCV_MAC_INPUT_DATA) {
                System.arraycopy(checkData, 0
                        , kcv_info.aucCheckBuf, 0, checkData.length);
            }
            else {
                kcv_info.aucCheckBuf[0] = (byte) checkData.length;
                System.arraycopy(checkData, 0
                        , kcv_info.aucCheckBuf, 1, checkData.length);
            }
        }

        try {
            PedManager.getInstance().pedWriteAesKey(st_aes_key_info, kcv_info);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Extends the SM4 operate-byte table with OFB: OFB decrypt 0x04 and OFB encrypt 0x05. For
     * example, DECRYPT with OFB sends 0x04.
     */
    @Override
    public byte[] calcAes(byte keyIndex, byte[] srcData, byte[] iv, ECryptOperate dataOperate, ECryptOpt cryptOpt)
            throws PedDevException {
        ensurePedEnabled();
        byte operateByte = 0x00;
        try {
            if (dataOperate == ECryptOperate.DECRYPT && cryptOpt == ECryptOpt.ECB) {
                operateByte = 0x00;
            } else if (dataOperate == ECryptOperate.ENCRYPT && cryptOpt == ECryptOpt.ECB) {
                operateByte = 0x01;
            } else if (dataOperate == ECryptOperate.DECRYPT && cryptOpt == ECryptOpt.CBC) {
                operateByte = 0x02;
            } else if (dataOperate == ECryptOperate.ENCRYPT && cryptOpt == ECryptOpt.CBC) {
                operateByte = 0x03;
            } else if (dataOperate == ECryptOperate.DECRYPT && cryptOpt == ECryptOpt.OFB) {
                operateByte = 0x04;
            } else if (dataOperate == ECryptOperate.ENCRYPT && cryptOpt == ECryptOpt.OFB) {
                operateByte = 0x05;
            }
            return PedManager.getInstance().pedCalcAes(keyIndex, srcData, iv, operateByte);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Maps the flag to the device's layout mode byte, 1 for a randomised keypad and 0 otherwise.
     */
    @Override
    public void setKeyboardRandom(boolean isRandom) throws PedDevException {
        ensurePedEnabled();

        try {
            byte mode = (byte) (isRandom ? 1 : 0);
            PedManager.getInstance().pedSetKeyBoardLayoutMode(mode);
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Generates an RSA key pair on the device at keyIndex with the given modulus and exponent
     * lengths. The first device argument is fixed at 0 for every call.
     */
    @Override
    public void genRSAKey(byte keyType, byte keyIndex, short modeLen, byte eLen)
            throws PedDevException {
        ensurePedEnabled();
        try {
            byte ucVarIdx = 0;
            PedManager.getInstance().pedTrsysGenRsaKey(ucVarIdx, keyType, keyIndex, modeLen, eLen);

        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e.exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Accepts and ignores the port, without any enabled check.
     */
    @Override
    public void setPort(EUartPort eDgt)
    {
        // do nothing
    }

    /**
     * Raw-byte overload of getPinBlock: the mode byte is passed through without enum conversion,
     * and -305 again returns null.
     */
    @Override
    public byte[] getPinBlock(byte keyIndex, String inData, byte[] tpkOutData, byte pinBlock_mode
            , int gettime) throws PedDevException {
        ensurePedEnabled();

        try {
            return PedManager.getInstance().pedGetPinBlock(keyIndex, inData, tpkOutData
                    , pinBlock_mode, gettime);
        } catch (PedException e) {
            e.printStackTrace();
            if (e.exceptionCode == -305) {
                // cancelled input yields null instead of an exception
                return null;
            }
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Never returns null. If the device returns no struct, the caller gets an RSAKeyInfo with no
     * fields set.
     */
    @Override
    public RSAKeyInfo readRSAKey(byte index) throws PedDevException {
        ensurePedEnabled();
        try {
            ST_RSA_KEY st_rsa_key = PedManager.getInstance().pedReadRsaKey(index);

            RSAKeyInfo rsaKeyInfo = new RSAKeyInfo();
            if (st_rsa_key != null) {
                rsaKeyInfo.setExponent(st_rsa_key.aucExponent);
                rsaKeyInfo.setExponentLen(st_rsa_key.iExponentLen);
                rsaKeyInfo.setKeyInfo(st_rsa_key.aucKeyInfo);
                rsaKeyInfo.setModulus(st_rsa_key.aucModulus);
                rsaKeyInfo.setModulusLen(st_rsa_key.iModulusLen);
            }

            return rsaKeyInfo;
        } catch (PedException e) {
            e.printStackTrace();
            EPedDevException ePedDevException = DevErrorMapper.getInstance().toPedException(e
                    .exceptionCode);
            throw new PedDevException(ePedDevException);
        }
    }

    /**
     * Instance-field receiver, so it exists before the constructor body runs and registering it
     * never sees a null reference. It forwards only PIN_CONTENT events to the listener.
     */
    private BroadcastReceiver pinEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.pax.intent.action.PINPEDEVENT")) {
                String status = intent.getStringExtra("status");

                // Only PIN_CONTENT leads to a callback; PIN_START and PIN_END are accepted with no
                // effect.
                if (status.equals("PIN_START")) {
                    // no action on start
                } else if (status.equals("PIN_CONTENT")) {
                    // A missing "data" extra defaults to 0, which reports NO_KEY. Only four byte
                    // values are translated: 42 to KEY_STAR, 13 to KEY_ENTER, 8 to KEY_CLEAR and
                    // 27 to KEY_CANCEL. Any other byte, including a digit, is reported as NO_KEY.
                    byte key = intent.getByteExtra("data", (byte) 0);
                    EKeyCode eKey = EKeyCode.NO_KEY;
                    if (key == (byte) 42) {
                        eKey = EKeyCode.KEY_STAR;
                    } else if (key == (byte) 13) {
                        eKey = EKeyCode.KEY_ENTER;
                    } else if (key == (byte) 8) {
                        eKey = EKeyCode.KEY_CLEAR;
                    } else if (key == (byte) 27) {
                        eKey = EKeyCode.KEY_CANCEL;
                    }

                    // Checked again because the listener may have been cleared between
                    // registration and delivery of this broadcast.
                    if (inputPinListener != null) {
                        inputPinListener.onKeyEvent(eKey);
                    }
                } else if (status.equals("PIN_END")) {
                    // no action on end
                }
            }
        }
    };
}

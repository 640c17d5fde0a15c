package com.pax.api;

import com.pax.api.model.RSA_PINKEY;
import com.pax.api.model.ST_AES_KEY_INFO;
import com.pax.api.model.ST_KCV_INFO;
import com.pax.api.model.ST_KEY_INFO;
import com.pax.api.model.ST_RSA_KEY;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.ECryptOperate;
import com.pax.dal.entity.EDUKPTPinMode;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPinBlockMode;

import java.math.BigInteger;
import java.util.Arrays;

import pax.util.PedEngine;
import pax.util.PedKeypad;
import pax.util.RpcClient;

/**
 * Singleton wrapper over the internal PED. Like PukManager, every call holds mRpcClient.mLock, and
 * a nonzero PED result is thrown as its own code (the -3xx codes DevErrorMapper.toPedException
 * reads); a missing native library becomes code 100. Key types are the EPedKeyType codes.
 */
public class PedManager {
    private static PedManager uniqueInstance = null;
    private RpcClient mRpcClient;

    private static final int PED_ERR_KEY_TYPE = -310;
    private static final int PED_ERR_PARAM_PTR_NULL = -319;
    private static final int PED_ERR_NO_ICC = -316;
    private static final int PED_ERR_UNSPT_CMD = -327;
    private static final int PED_ERR_KCV_MODE = -345;

    private PedManager() throws PedException {
        try {
            mRpcClient = RpcClient.getInstance();
        } catch (PosSideException e) {
            e.printStackTrace();
            throw new PedException(99);
        }

        RpcClient.synManagersStatus(this, true);
    }

    public static PedManager getInstance() throws PedException {
        if (null == uniqueInstance) {
            uniqueInstance = new PedManager();
        }

        return uniqueInstance;
    }

    /** DUKPT PIN block and the KSN it was made with. */
    public static class PinDukptOutput {
        public byte[] pinBlockOut;
        public byte[] ksnOut;
    }

    /** DUKPT MAC and the KSN it was made with. */
    public static class MacDukptOutput {
        public byte[] macOut;
        public byte[] ksnOut;
    }

    /** DUKPT cipher result and the KSN it was made with. */
    public static class DukptDesOutput {
        public byte[] dataOut;
        public byte[] ksnOut;
    }

    /** RSA result and the info bytes stored with the key. */
    public static class RsaRecoverOutput {
        public byte[] pucData;
        public byte[] pucKeyInfo;
    }

    /** SM2 public key X||Y (64 bytes) and private key (32 bytes). */
    public static class SM2KeyPairOutput {
        public byte[] pubKey;
        public byte[] pvtKey;
    }

    private interface PedCall<T> {
        T run(PedEngine ped);
    }

    /** Runs one PED call under the lock; a PED error becomes its code. */
    private <T> T call(PedCall<T> c) throws PedException {
        synchronized (mRpcClient.mLock) {
            try {
                return c.run(PedEngine.getInternal());
            } catch (PedEngine.PedError e) {
                throw new PedException(e.code);
            } catch (UnsatisfiedLinkError e) {
                throw new PedException(100);
            }
        }
    }

    /** The PED's key kind of an EPedKeyType code. */
    private static int kind(byte keyType) throws PedException {
        for (EPedKeyType t : EPedKeyType.values()) {
            if (t.getPedkeyType() != keyType) {
                continue;
            }
            switch (t) {
                case TLK: return PedEngine.TLK;
                case TMK: return PedEngine.TMK;
                case TPK: return PedEngine.TPK;
                case TAK: return PedEngine.TAK;
                case TDK: return PedEngine.TDK;
                case TIK: return PedEngine.TIK;
                case TAESK: return PedEngine.TAESK;
                case SM4_TMK: return PedEngine.SM4_TMK;
                case SM4_TPK: return PedEngine.SM4_TPK;
                case SM4_TAK: return PedEngine.SM4_TAK;
                case SM4_TDK: return PedEngine.SM4_TDK;
                default: break;
            }
        }
        throw new PedException(PED_ERR_KEY_TYPE);
    }

    /**
     * The check value a written key must match: none for KCV_NONE, the length-prefixed value of
     * aucCheckBuf for KCV_ENCRYPT_0 (the key enciphering zeros). Other modes are not supported.
     */
    private static byte[] checkValue(ST_KCV_INFO kcv) throws PedException {
        if (kcv == null || kcv.iCheckMode == ECheckMode.KCV_NONE.getCheckMode()) {
            return null;
        }
        if (kcv.iCheckMode != ECheckMode.KCV_ENCRYPT_0.getCheckMode()) {
            throw new PedException(PED_ERR_KCV_MODE);
        }
        int len = kcv.aucCheckBuf[0] & 0xFF;
        return Arrays.copyOfRange(kcv.aucCheckBuf, 1, 1 + len);
    }

    public void pedWriteKey(ST_KEY_INFO keyInfo, ST_KCV_INFO kcvInfo) throws PedException {
        final int src = keyInfo.ucSrcKeyIdx == 0 ? PedEngine.TLK : kind(keyInfo.ucSrcKeyType);
        final int dst = kind(keyInfo.ucDstKeyType);
        final byte[] value = Arrays.copyOf(keyInfo.aucDstKeyValue, keyInfo.iDstKeyLen);
        final byte[] check = checkValue(kcvInfo);
        call(ped -> {
            ped.writeKey(src, keyInfo.ucSrcKeyIdx, dst, keyInfo.ucDstKeyIdx & 0xFF, value, check);
            return null;
        });
    }

    public void pedWriteAesKey(ST_AES_KEY_INFO keyInfo, ST_KCV_INFO kcvInfo) throws PedException {
        final int src = keyInfo.ucSrcKeyIdx == 0 ? PedEngine.TLK : kind(keyInfo.ucSrcKeyType);
        final byte[] value = Arrays.copyOf(keyInfo.aucDstKeyValue, keyInfo.iDstKeyLen);
        final byte[] check = checkValue(kcvInfo);
        call(ped -> {
            ped.writeKey(src, keyInfo.ucSrcKeyIdx, PedEngine.TAESK, keyInfo.ucDstKeyIdx & 0xFF, value, check);
            return null;
        });
    }

    public void pedWriteTIK(byte groupIdx, byte srcKeyIdx, byte[] keyValue, byte[] ksn, ST_KCV_INFO kcvInfo)
            throws PedException {
        final byte[] check = checkValue(kcvInfo);
        call(ped -> {
            ped.writeTik(groupIdx, srcKeyIdx, keyValue, ksn, check);
            return null;
        });
    }

    /** Writes the source key XOR keyVar as a key of the same type at dstKeyIdx. */
    public void pedWriteKeyVar(byte keyType, byte srcKeyIdx, byte dstKeyIdx, byte[] keyVar, ST_KCV_INFO kcvInfo)
            throws PedException {
        final int k = kind(keyType);
        final byte[] check = checkValue(kcvInfo);
        if (keyVar == null) {
            throw new PedException(PED_ERR_PARAM_PTR_NULL);
        }
        call(ped -> {
            byte[] src = ped.key(k, srcKeyIdx);
            byte[] var = Arrays.copyOf(keyVar, src.length);
            ped.writeKey(k, 0, k, dstKeyIdx & 0xFF, PedEngine.xor(src, var), check);
            return null;
        });
    }

    /** The key enciphering the length-prefixed data of kcvInfo (eight zeros when empty). */
    public byte[] pedGetKcv(byte keyType, byte keyIdx, ST_KCV_INFO kcvInfo) throws PedException {
        final int k = kind(keyType);
        final byte[] data = Arrays.copyOfRange(kcvInfo.aucCheckBuf, 1, 1 + (kcvInfo.aucCheckBuf[0] & 0xFF));
        return call(ped -> ped.kcv(k, keyIdx, data));
    }

    /** ECB with the TDK: mode 0 deciphers, 1 enciphers. */
    public byte[] pedCalcDES(byte keyIdx, byte[] dataIn, byte mode) throws PedException {
        return call(ped -> ped.calcDes(keyIdx, dataIn, mode));
    }

    public byte[] pedCalcAes(byte keyIdx, byte[] dataIn, byte[] iv, byte mode) throws PedException {
        return call(ped -> ped.calcAes(keyIdx, dataIn, iv, mode));
    }

    /** MAC with the TAK; mode 0 ANSI X9.9 CBC, 1 XOR then encipher, 2 ANSI X9.19. */
    public byte[] pedGetMac(byte keyIdx, byte[] dataIn, byte mode) throws PedException {
        return call(ped -> ped.getMac(keyIdx, dataIn, mode));
    }

    /**
     * Takes a PIN from the keypad and returns its block under the TPK (ISO 9564 format 0). expPinLen
     * lists the allowed lengths ("0,4,6"); dataIn is the PAN field as 16 ASCII digits.
     */
    public byte[] pedGetPinBlock(byte keyIdx, String expPinLen, byte[] dataIn, byte mode, int timeoutMs)
            throws PedException {
        if (mode != EPinBlockMode.ISO9564_0.getPinBlockMode()) {
            throw new PedException(PED_ERR_UNSPT_CMD);
        }
        synchronized (mRpcClient.mLock) {
            try {
                return PedEngine.getInternal().pinBlock(keyIdx, expPinLen, dataIn, timeoutMs);
            } catch (PedEngine.PedError e) {
                throw new PedException(e.code);
            }
        }
    }

    /** PIN block under the SM4_TPK (ISO 9564 format 4); dataIn holds the PAN digits. */
    public byte[] pedGetPinBlockSM4(byte keyIdx, String expPinLen, byte[] dataIn, byte mode, int timeoutMs)
            throws PedException {
        synchronized (mRpcClient.mLock) {
            try {
                return PedEngine.getInternal().pinBlockSm4(keyIdx, expPinLen, dataIn, timeoutMs);
            } catch (PedEngine.PedError e) {
                throw new PedException(e.code);
            }
        }
    }

    /** Ends a PIN entry that is waiting for keys, as the CANCEL key does. */
    public void PedInputCancel() throws PedException {
        PedKeypad.cancelEntry();
    }

    public PinDukptOutput pedGetPinDukpt(byte groupIdx, String expPinLen, byte[] dataIn, byte mode, int timeoutMs)
            throws PedException {
        if (mode != EDUKPTPinMode.ISO9564_0_INC.getDUKPTPinMode()) {
            throw new PedException(PED_ERR_UNSPT_CMD);
        }
        synchronized (mRpcClient.mLock) {
            try {
                PinDukptOutput out = new PinDukptOutput();
                out.pinBlockOut = PedEngine.getInternal().dukptPin(groupIdx, expPinLen, dataIn, timeoutMs, true);
                out.ksnOut = PedEngine.getInternal().getKsn(groupIdx);
                return out;
            } catch (PedEngine.PedError e) {
                throw new PedException(e.code);
            }
        }
    }

    public MacDukptOutput pedGetMacDukpt(byte groupIdx, byte[] dataIn, byte mode) throws PedException {
        return call(ped -> {
            MacDukptOutput out = new MacDukptOutput();
            out.macOut = ped.dukptMac(groupIdx, dataIn, mode);
            out.ksnOut = ped.getKsn(groupIdx);
            return out;
        });
    }

    /** keyVarType 0 uses the request data key, 1 the response one; modes as EDUKPTDesMode. */
    public DukptDesOutput pedDukptDes(byte groupIdx, byte keyVarType, byte[] dataIn, byte[] iv, byte mode)
            throws PedException {
        return call(ped -> {
            DukptDesOutput out = new DukptDesOutput();
            out.dataOut = ped.dukptDes(groupIdx, keyVarType, iv, dataIn, mode);
            out.ksnOut = ped.getKsn(groupIdx);
            return out;
        });
    }

    public byte[] pedGetDukptKSN(byte groupIdx) throws PedException {
        return call(ped -> ped.getKsn(groupIdx));
    }

    public void pedDukptIncreaseKsn(byte groupIdx) throws PedException {
        call(ped -> {
            ped.increaseKsn(groupIdx);
            return null;
        });
    }

    public String pedGetVer() throws PedException {
        return call(PedEngine::getVersion);
    }

    public void pedErase() throws PedException {
        call(ped -> {
            ped.erase();
            return null;
        });
    }

    public void pedSetIntervaltime(int tpkIntervalMs, int type) throws PedException {
        call(ped -> {
            ped.setInterval(tpkIntervalMs);
            return null;
        });
    }

    public void pedSetFunctionKey(byte mode) throws PedException {
        call(ped -> {
            ped.setFunctionKey(mode);
            return null;
        });
    }

    public void pedSetKeyBoardLayoutMode(byte mode) throws PedException {
        call(ped -> {
            ped.setKeyboardLayout(mode);
            return null;
        });
    }

    /** Stores the key: lengths in bytes, values right-aligned in the 512-byte buffers. */
    public void pedWriteRsaKey(byte keyIdx, ST_RSA_KEY key) throws PedException {
        final byte[] mod = tail(key.aucModulus, key.iModulusLen);
        final byte[] exp = tail(key.aucExponent, key.iExponentLen);
        call(ped -> {
            ped.writeRsa(keyIdx, mod, exp, key.aucKeyInfo);
            return null;
        });
    }

    public ST_RSA_KEY pedReadRsaKey(byte keyIdx) throws PedException {
        return call(ped -> {
            BigInteger[] k = ped.readRsa(keyIdx);
            byte[] info = ped.rsaInfo(keyIdx);
            ST_RSA_KEY key = new ST_RSA_KEY();
            key.iModulusLen = (k[0].bitLength() + 7) / 8;
            key.iExponentLen = (k[1].bitLength() + 7) / 8;
            byte[] mod = k[0].toByteArray();
            byte[] exp = k[1].toByteArray();
            int modLen = Math.min(mod.length, key.aucModulus.length);
            int expLen = Math.min(exp.length, key.aucExponent.length);
            System.arraycopy(mod, mod.length - modLen, key.aucModulus, key.aucModulus.length - modLen, modLen);
            System.arraycopy(exp, exp.length - expLen, key.aucExponent, key.aucExponent.length - expLen, expLen);
            System.arraycopy(info, 0, key.aucKeyInfo, 0, Math.min(info.length, key.aucKeyInfo.length));
            return key;
        });
    }

    public RsaRecoverOutput pedRsaRecover(byte keyIdx, byte[] dataIn) throws PedException {
        return call(ped -> {
            RsaRecoverOutput out = new RsaRecoverOutput();
            out.pucData = ped.rsaRecover(keyIdx, dataIn);
            out.pucKeyInfo = ped.rsaInfo(keyIdx);
            return out;
        });
    }

    /** Generates a modulusBits RSA key (eLen 1 or less: exponent 3, else 65537) at keyIdx. */
    public void pedTrsysGenRsaKey(byte varIdx, byte keyType, byte keyIdx, short modulusBits, byte eLen)
            throws PedException {
        call(ped -> {
            ped.genRsa(keyIdx, modulusBits, eLen <= 1 ? 3 : 65537);
            return null;
        });
    }

    /** Offline PIN verification goes to the IC card, which this PED has no link to. */
    public byte[] pedVerifyPlainPin(byte iccSlot, String expPinLen, byte mode, int timeoutMs) throws PedException {
        throw new PedException(PED_ERR_NO_ICC);
    }

    public byte[] pedVerifyCipherPin(byte iccSlot, String expPinLen, RSA_PINKEY rsaPinKey, byte mode, int timeoutMs)
            throws PedException {
        throw new PedException(PED_ERR_NO_ICC);
    }

    public byte[] pedIdKeyCalc(byte keyIdx, byte[] dataIn, byte[] dataIn2, byte mode) throws PedException {
        throw new PedException(PED_ERR_UNSPT_CMD);
    }

    public SM2KeyPairOutput pedGenSM2KeyPair(short keyIdx) throws PedException {
        return call(ped -> {
            byte[][] pair = ped.genSm2(keyIdx);
            SM2KeyPairOutput out = new SM2KeyPairOutput();
            out.pubKey = pair[0];
            out.pvtKey = pair[1];
            return out;
        });
    }

    public void pedWriteSM2Key(byte keyIdx, byte keyType, byte[] keyValue) throws PedException {
        final boolean pvt = keyType == EPedKeyType.SM2_PVT_KEY.getPedkeyType();
        if (!pvt && keyType != EPedKeyType.SM2_PUB_KEY.getPedkeyType()) {
            throw new PedException(PED_ERR_KEY_TYPE);
        }
        call(ped -> {
            ped.writeSm2(keyIdx, pvt, keyValue);
            return null;
        });
    }

    /** Writes an SM4 key that comes enciphered under the SM2 private key srcKeyIdx. */
    public void pedWriteSM2CipherKey(byte srcKeyType, byte srcKeyIdx, byte dstKeyType, byte dstKeyIdx,
                                     byte[] keyValue) throws PedException {
        final int dst = kind(dstKeyType);
        if (srcKeyType != EPedKeyType.SM2_PVT_KEY.getPedkeyType()) {
            throw new PedException(PED_ERR_KEY_TYPE);
        }
        call(ped -> {
            byte[] clear = ped.sm2Crypt(srcKeyIdx, keyValue, false);
            ped.writeKey(dst, 0, dst, dstKeyIdx & 0xFF, clear, null);
            return null;
        });
    }

    /** SM2 signature r||s of dataIn with the signer id uid, by the private key keyIdx. */
    public byte[] pedSM2Sign(byte signMode, byte keyIdx, byte[] uid, byte[] dataIn) throws PedException {
        return call(ped -> ped.sm2Sign(keyIdx, uid, dataIn));
    }

    public void pedSM2Verify(byte keyIdx, byte[] uid, byte[] dataIn, byte[] signature) throws PedException {
        call(ped -> {
            ped.sm2Verify(keyIdx, uid, dataIn, signature);
            return null;
        });
    }

    /** ENCRYPT uses the public key keyIdx, DECRYPT the private one. */
    public byte[] pedSM2Recover(byte keyIdx, byte[] dataIn, byte mode) throws PedException {
        final boolean enc = mode == ECryptOperate.ENCRYPT.getCryptOperate();
        return call(ped -> ped.sm2Crypt(keyIdx, dataIn, enc));
    }

    public byte[] pedSM3(byte[] dataIn, byte updateFlag) throws PedException {
        return call(ped -> ped.sm3(dataIn, updateFlag));
    }

    /** SM4 with the SM4_TDK: 0/1 ECB, 2/3 CBC; odd modes encipher. */
    public byte[] pedSM4(byte keyIdx, byte[] dataIn, byte[] iv, byte mode) throws PedException {
        return call(ped -> ped.calcSm4(keyIdx, dataIn, iv, mode));
    }

    /** SM4 CBC-MAC with the SM4_TAK. */
    public byte[] pedGetMacSM(byte keyIdx, byte[] dataIn, byte[] iv, byte mode) throws PedException {
        return call(ped -> ped.getMacSm4(keyIdx, dataIn, iv));
    }

    private static byte[] tail(byte[] buf, int len) {
        len = Math.min(len, buf.length);
        return Arrays.copyOfRange(buf, buf.length - len, buf.length);
    }

    /**
     * Does nothing once mRpcClient is null. Otherwise it unregisters, finalizes the client and
     * clears the singleton, and any Throwable becomes code 99.
     */
    public void finalize() throws PedException {
        try {
            if (null != this.mRpcClient) {
                RpcClient.synManagersStatus(this, false);
                this.mRpcClient.finalize();
                this.mRpcClient = null;
                uniqueInstance = null;
                super.finalize();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new PedException(99);
        }
    }
}

/*
 * Declares the PED operations that IDAL.getPed hands out. They cover writing and reading keys,
 * DES, AES, SM4 and DUKPT cryptography, MAC and PIN block calculation, RSA and SM2 keys, and input
 * and display on the device. Keys are addressed by a byte index, with an EPedKeyType where a type
 * is needed. Only setExMode, setInputPinListener, setPort and showInputBox declare no
 * PedDevException.
 */
package com.pax.dal;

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
import com.pax.dal.exceptions.PedDevException;

public interface IPed {
    /**
     * Takes the IV separately from the data and picks direction and mode through two enums,
     * ECryptOperate and ECryptOpt. SM4 takes the same parameters in the same order.
     */
    byte[] calcAes(byte keyIndex, byte[] srcData, byte[] iv, ECryptOperate dataOperate, ECryptOpt cryptOpt) throws PedDevException;

    /**
     * In this raw byte mode overload the iv comes before the data, the reverse of calcAes and SM4.
     * Swapping the two arrays still compiles.
     */
    byte[] calcDes(byte keyIndex, byte[] iv, byte[] data, byte mode) throws PedDevException;

    /**
     * This overload takes no IV and picks its mode with EPedDesMode instead of a raw byte.
     */
    byte[] calcDes(byte keyIndex, byte[] srcData, EPedDesMode mode) throws PedDevException;

    /**
     * Takes a KSN index as well as the key index. Like getDUKPTPin and getDUPKTMac, it returns a
     * DUKPTResult rather than plain bytes.
     */
    DUKPTResult calcDUKPTDes(byte keyIndex, byte ksnIndex, byte[] inData, byte[] iv, EDUKPTDesMode mode) throws PedDevException;

    void cancelInput() throws PedDevException;

    void clearScreen() throws PedDevException;

    void genRSAKey(byte keyType, byte keyIndex, short modeLen, byte eLen) throws PedDevException;

    /**
     * The only method here whose key index is an int rather than a byte. Unlike genRSAKey, which
     * returns nothing, it returns the new SM2KeyPair.
     */
    SM2KeyPair genSM2KeyPair(int keyIndex) throws PedDevException;

    byte[] getDUKPTKsn(byte keyIndex) throws PedDevException;

    /**
     * Takes the PAN block as a String and the limits as a byte array. The enum overload of
     * getPinBlock and getPinBlockSM4 take the same parameter types in the same order.
     */
    DUKPTResult getDUKPTPin(byte keyIndex, String panBlock, byte[] pinLimit, EDUKPTPinMode pinMode, int timeoutMs) throws PedDevException;

    /**
     * Takes one block and an EDUKPTMacMode. Unlike getMac, it returns a DUKPTResult.
     */
    DUKPTResult getDUPKTMac(byte keyIndex, byte[] block, EDUKPTMacMode macMode) throws PedDevException;

    byte[] getKCV(EPedKeyType keyType, byte keyIndex, byte mode, byte[] srcData) throws PedDevException;

    byte[] getMac(byte keyIndex, byte[] macBlock, EPedMacMode pedMacMode) throws PedDevException;

    byte[] getMacSM(byte keyIndex, byte[] sm3Data, byte[] sm3Iv, byte cbcIndex) throws PedDevException;

    /**
     * This overload takes the block mode as a raw byte, an extra array tpkOutData and its time
     * limit as gettime. Its String parameter is named inData rather than panBlock.
     */
    byte[] getPinBlock(byte keyIndex, String inData, byte[] tpkOutData, byte pinBlock_mode, int gettime) throws PedDevException;

    byte[] getPinBlock(byte keyIndex, String panBlock, byte[] pinLimit, EPinBlockMode pinBlockMode, int timeoutMs) throws PedDevException;

    byte[] getPinBlockSM4(byte keyIndex, String dataIn, byte[] ifSupportSM4, EPinBlockMode pinMode, int timeoutMs) throws PedDevException;

    String getSN() throws PedDevException;

    String getVersion() throws PedDevException;

    byte[] idKeyCalc(byte keyIndex, byte[] inData, byte[] inData2, EIdKeycCalcMode mode) throws PedDevException;

    void incDUKPTKsn(byte keyIndex) throws PedDevException;

    /**
     * Its timeout is a byte, so the largest value it can carry is 127.
     */
    String inputStr(byte mode, byte timeout, byte maxLen, int inputType) throws PedDevException;

    RSAKeyInfo readRSAKey(byte index) throws PedDevException;

    RSARecoverInfo RSARecover(byte index, byte[] modSrc) throws PedDevException;

    void setAmount(String amount) throws PedDevException;

    void setExMode(int mode);

    void setFunctionKey(EFuncKeyMode mode) throws PedDevException;

    /**
     * Registers the IPedInputPinListener declared below, whose onKeyEvent receives EKeyCode
     * values.
     */
    void setInputPinListener(IPed.IPedInputPinListener listener);

    void setIntervalTime(int milliSecond, int type) throws PedDevException;

    void setKeyboardLayoutLandscape(boolean isLandscape) throws PedDevException;

    void setKeyboardRandom(boolean isRandom) throws PedDevException;

    void setPort(EUartPort eDgt);

    void showInputBox(boolean isNeedToShow, String message);

    void showStr(byte x, byte y, String content) throws PedDevException;

    byte[] SM2Recover(byte keyIndex, byte[] cryptData, ECryptOperate cryptOperate) throws PedDevException;

    byte[] SM2Sign(byte signMode, byte keyIndex, byte[] baseData, byte[] signerData) throws PedDevException;

    void SM2Verify(byte keyIndex, byte[] signerData, byte[] r, byte[] s) throws PedDevException;

    byte[] SM3(byte[] data, byte updateFlag) throws PedDevException;

    byte[] SM4(byte keyIndex, byte[] data, byte[] iv, ECryptOperate dataOperate, ECryptOpt cryptOpt) throws PedDevException;

    /**
     * verifyCipherPin takes the random as a String and an RSAPinKey, while verifyPlainPin takes a
     * display mode and an amount. Both take a byte minimum length and an int timeout.
     */
    byte[] verifyCipherPin(byte index, String random, RSAPinKey rsaPinKey, byte minLength, int timeoutMillis) throws PedDevException;

    byte[] verifyPlainPin(byte displayMode, String amount, byte minLength, int timeoutMillis) throws PedDevException;

    /**
     * Unlike writeKey, it takes no destination key type and picks its check with EAesCheckMode
     * instead of ECheckMode.
     */
    void writeAesKey(EPedKeyType srcKeyType, byte srcKeyIndex, byte dstKeyIndex, byte[] keyValue, EAesCheckMode checkMode, byte[] checkData) throws PedDevException;

    /**
     * Source and destination are each a type plus a byte index. checkMode and checkData go
     * together here, as in writeKeyVar and writeTIK.
     */
    void writeKey(EPedKeyType srcKeyType, byte srcKeyIndex, EPedKeyType dstKeyType, byte dstKeyIndex, byte[] keyValue, ECheckMode checkMode, byte[] checkData) throws PedDevException;

    /**
     * Like writeAesKey, it has no destination key type, but it uses ECheckMode.
     */
    void writeKeyVar(EPedKeyType srcKeyType, byte srcKeyIndex, byte dstKeyIndex, byte[] keyValue, ECheckMode checkMode, byte[] checkData) throws PedDevException;

    void writeRSAKey(byte index, RSAKeyInfo key) throws PedDevException;

    void writeSM2CipherKey(EPedKeyType srcType, byte srcIndex, EPedKeyType dstType, byte dstIndex, byte[] keyData) throws PedDevException;

    void writeSM2Key(byte dstIndex, EPedKeyType type, byte[] keyData) throws PedDevException;

    /**
     * Takes two indexes, tIndex and tKIndex, and an iv alongside the key value.
     */
    void writeTIK(byte tIndex, byte tKIndex, byte[] tikValue, byte[] iv, ECheckMode checkMode, byte[] checkData) throws PedDevException;

    /**
     * Returns a boolean and may also throw PedDevException, so a caller has to handle both a false
     * result and the exception.
     */
    boolean erase() throws PedDevException;

    /**
     * Callback type for setInputPinListener; its single method receives one EKeyCode per call.
     */
    interface IPedInputPinListener {
        void onKeyEvent(EKeyCode keyCode);
    }
}

/*
 * Declares the PED calls of this package: key writing and generation, DES, AES, SM2, SM3 and SM4
 * operations, DUKPT, MAC, PIN entry and pin blocks, keyboard and display setup, and device
 * queries. Most key slots are passed as byte indexes. Modes are mostly DAL enums, though some
 * calls take a raw byte mode or flag. Almost every call may throw PedDevException;
 * getAllocatedKeys, setExMode, setInputPinListener and setPort declare none.
 */
package com.pax.dal.pedkeyisolation;

import com.pax.dal.IPed;
import com.pax.dal.entity.AllocatedKeyInfo;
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
import com.pax.dal.entity.EPedDesMode;
import com.pax.dal.entity.EPedKeySort;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.RSAKeyInfo;
import com.pax.dal.entity.RSAPinKey;
import com.pax.dal.entity.RSARecoverInfo;
import com.pax.dal.entity.SM2KeyPair;
import com.pax.dal.exceptions.PedDevException;
import java.util.List;

public interface IPedKeyIsolation {
    byte[] calcAes(byte keyIndex, byte[] ivData, byte[] indata, ECryptOperate cryptOperate, ECryptOpt cryptOpt) throws PedDevException;

    /**
     * The two calcDes overloads differ in form: this one takes an IV and a raw mode byte, while
     * the next takes an EPedDesMode and no IV.
     */
    byte[] calcDes(byte groupIndex, byte[] indata, byte[] iv, byte mode) throws PedDevException;

    byte[] calcDes(byte groupIndex, byte[] indata, EPedDesMode desMode) throws PedDevException;

    DUKPTResult calcDUKPTDes(byte groupIndex, byte keyIndex, byte[] indata, byte[] iv, EDUKPTDesMode desMode) throws PedDevException;

    void cancelInput() throws PedDevException;

    void clearScreen() throws PedDevException;

    boolean erase() throws PedDevException;

    void genRSAKey(byte nIndex, byte nOutIndex, short nE, byte nBits) throws PedDevException;

    SM2KeyPair genSM2KeyPair(int nKeyIndex) throws PedDevException;

    /**
     * Takes a key sort rather than an index and returns AllocatedKeyInfo entries, the type
     * SlotAllocatorProviderImpl builds from the service's AllocatedKey list.
     */
    List<AllocatedKeyInfo> getAllocatedKeys(EPedKeySort keySort);

    byte[] getDUKPTKsn(byte groupIndex) throws PedDevException;

    DUKPTResult getDUKPTPin(byte groupIndex, String panBlock, byte[] customPinStyle, EDUKPTPinMode pinMode, int timeOutMs) throws PedDevException;

    DUKPTResult getDUPKTMac(byte groupIndex, byte[] data, EDUKPTMacMode macMode) throws PedDevException;

    /**
     * Picks the key by EPedKeyType plus group index, and takes a raw algoMode byte alongside the
     * input data.
     */
    byte[] getKCV(EPedKeyType keyType, byte groupIndex, byte algoMode, byte[] data) throws PedDevException;

    byte[] getMac(byte groupIndex, byte[] data, EPedMacMode macMode) throws PedDevException;

    byte[] getMacSM(byte keyIndex, byte[] Data, byte[] IV, byte flag) throws PedDevException;

    /**
     * One of two getPinBlock overloads. This one takes a key index, a pin string, constraints and
     * a raw format byte; the next takes a group index, a PAN block, a custom style, an
     * EPinBlockMode and timeOutMs.
     */
    byte[] getPinBlock(byte keyIndex, String pin, byte[] pinConstraints, byte pinBlockFormat, int timeout) throws PedDevException;

    byte[] getPinBlock(byte groupIndex, String panBlock, byte[] customPinStyle, EPinBlockMode pinBlockMode, int timeOutMs) throws PedDevException;

    byte[] getPinBlockSM4(byte keyIndex, String pin, byte[] pinConstraints, EPinBlockMode pinBlockMode, int timeout) throws PedDevException;

    String getSN() throws PedDevException;

    String getVersion() throws PedDevException;

    byte[] idKeyCalc(byte nIndex, byte[] encryIn, byte[] encryOut, EIdKeycCalcMode eIdKeycCalcMode) throws PedDevException;

    void incDUKPTKsn(byte groupIndex) throws PedDevException;

    String inputStr(byte limit, byte isPwd, byte isUpdate, int sec) throws PedDevException;

    RSAKeyInfo readRSAKey(byte index) throws PedDevException;

    RSARecoverInfo RSARecover(byte index, byte[] data) throws PedDevException;

    void setAmount(String sAmount) throws PedDevException;

    void setExMode(int nKeyboardMode);

    void setFunctionKey(EFuncKeyMode funcKeyMode) throws PedDevException;

    void setInputPinListener(IPed.IPedInputPinListener listener);

    void setIntervalTime(int interval, int timeout) throws PedDevException;

    void setKeyboardLayoutLandscape(boolean landscape) throws PedDevException;

    void setKeyboardRandom(boolean keyboardRandom) throws PedDevException;

    void setPort(EUartPort port);

    void showInputBox(boolean numOnly, String promptInfo) throws PedDevException;

    void showStr(byte col, byte row, String str) throws PedDevException;

    byte[] SM2Recover(byte keyIndex, byte[] plainText, ECryptOperate cryptOperate) throws PedDevException;

    byte[] SM2Sign(byte keyIndex_pub, byte keyIndex_prv, byte[] pubKeyX, byte[] pubKeyY) throws PedDevException;

    void SM2Verify(byte keyIndex_pub, byte[] idB, byte[] idBLen, byte[] ValueS) throws PedDevException;

    byte[] SM3(byte[] indata, byte flag) throws PedDevException;

    /**
     * calcAes and SM4 share one shape: key index, IV, input, ECryptOperate and ECryptOpt.
     */
    byte[] SM4(byte keyIndex, byte[] IV, byte[] indata, ECryptOperate cryptOperate, ECryptOpt cryptOpt) throws PedDevException;

    byte[] verifyCipherPin(byte panByteLen, String pan, RSAPinKey rsapinKeys, byte pinMinLen, int timeout) throws PedDevException;

    byte[] verifyPlainPin(byte panByteLen, String pan, byte pinMinLen, int timeout) throws PedDevException;

    /**
     * writeAesKey checks its kcv with EAesCheckMode, while writeKey, writeKeyVar and writeTIK use
     * ECheckMode.
     */
    void writeAesKey(EPedKeyType keyType, byte keyIndex, byte keyIndexEncry, byte[] kcv, EAesCheckMode kcvMode, byte[] keyData) throws PedDevException;

    void writeKey(EPedKeyType keyType, byte keyIndex, EPedKeyType kekIndex, byte kekKeyIndex, byte[] kcv, ECheckMode checkMode, byte[] KeyData) throws PedDevException;

    /**
     * Takes an old and a new group index, together with the key data, check mode and kcv.
     */
    void writeKeyVar(EPedKeyType keyType, byte oldGroupIndex, byte newGroupIndex, byte[] keyData, ECheckMode kcvMode, byte[] kcv) throws PedDevException;

    void writeRSAKey(byte index, RSAKeyInfo RSAKeyInfo) throws PedDevException;

    void writeSM2CipherKey(EPedKeyType keyType, byte keyIndex, EPedKeyType keyEncry, byte keyIndexEncry, byte[] cipherKey) throws PedDevException;

    void writeSM2Key(byte keyIndex, EPedKeyType keyType, byte[] plainKey) throws PedDevException;

    /**
     * Takes a group index and a key index, plus a KSN, besides the key data and kcv.
     */
    void writeTIK(byte groupIndex, byte keyIndex, byte[] ksn, byte[] keyData, ECheckMode kcvMode, byte[] kcv) throws PedDevException;
}

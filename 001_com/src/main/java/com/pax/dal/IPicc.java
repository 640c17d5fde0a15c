/*
 * Declares reader control calls, and every one throws PiccDevException on failure. readParam and
 * setParam exchange a PiccPara, and detect returns a PiccCardInfo. Commands go as raw bytes
 * through isoCommand or cmdExchange. They can also go wrapped in ApduSendInfo and ApduRespInfo
 * through isoCommandByApdu, which returns the status bytes as separate fields.
 */
package com.pax.dal;

import com.pax.dal.entity.ApduRespInfo;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.EM1KeyType;
import com.pax.dal.entity.EM1OperateType;
import com.pax.dal.entity.EPiccRemoveMode;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.entity.PiccPara;
import com.pax.dal.exceptions.PiccDevException;

public interface IPicc {
    void close() throws PiccDevException;

    PiccCardInfo detect(EDetectMode mode) throws PiccDevException;

    void open() throws PiccDevException;

    PiccPara readParam() throws PiccDevException;

    void setParam(PiccPara param) throws PiccDevException;

    void setFelicaTimeOut(long timeout) throws PiccDevException;

    /**
     * This raw-byte overload sits beside detect(EDetectMode), and EMV_AB's getDetectMode value is
     * 0.
     */
    PiccCardInfo detect(byte detMode) throws PiccDevException;

    byte[] isoCommand(byte cid, byte[] apdu) throws PiccDevException;

    ApduRespInfo isoCommandByApdu(byte cid, ApduSendInfo apduSend) throws PiccDevException;

    void remove(EPiccRemoveMode mode, byte param) throws PiccDevException;

    void m1Auth(EM1KeyType type, byte nBlkNo, byte[] pKey, byte[] pSerial) throws PiccDevException;

    byte[] m1Read(byte nBlkNo) throws PiccDevException;

    void m1Write(byte nBlkNo, byte[] pBuf) throws PiccDevException;

    /**
     * m1Operate takes an EM1OperateType whose byte is an ASCII symbol, for example INCREMENT gives
     * 43.
     */
    void m1Operate(EM1OperateType type, byte nBlkNo, byte[] pValue, byte nUpdateBlock) throws PiccDevException;

    void initFelica(byte byBaudrate, byte byCardType) throws PiccDevException;

    void setLed(byte byColor) throws PiccDevException;

    byte[] cmdExchange(byte[] cmdData, int timeoutInMs) throws PiccDevException;
}

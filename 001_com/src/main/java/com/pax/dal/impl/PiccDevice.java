/*
 * Adapts the contactless card reader calls of the PiccManager singleton to the IPicc interface.
 * Each method forwards its arguments and converts between the lower layer's PICC_PARA, card-info
 * and APDU structures and this layer's entity classes. Any PiccException becomes a
 * PiccDevException by passing its exceptionCode through DevErrorMapper. Most methods first ask
 * ServiceUtils whether the PICC module is enabled for the stored context and cache the answer in a
 * shared flag, while both detect overloads, isoCommand, isoCommandByApdu and cmdExchange only read
 * that cached flag. checkEnabled passes the stored context, which stays null until setContext is
 * called.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.PiccException;
import com.pax.api.PiccManager;
import com.pax.api.model.APDU_SEND;
import com.pax.api.model.PICC_PARA;
import com.pax.dal.IPicc;
import com.pax.dal.entity.ApduRespInfo;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.EM1KeyType;
import com.pax.dal.entity.EM1OperateType;
import com.pax.dal.entity.EPiccRemoveMode;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.entity.PiccPara;
import com.pax.dal.exceptions.EPiccDevException;
import com.pax.dal.exceptions.PiccDevException;
import com.pax.dal.impl.utils.ApduUtils;
import com.pax.dal.impl.utils.PosApiUtils;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.impl.utils.Utils;

/**
 * One process-wide instance holds the context and the enabled flag, and each card operation
 * delegates to PiccManager.getInstance() without keeping state of its own here.
 */
class PiccDevice implements IPicc {
    private static PiccDevice instance;
    private Context context;
    /**
     * Starts true and is overwritten by every checkEnabled call; the methods that only read it
     * (both detect overloads, isoCommand, isoCommandByApdu, cmdExchange) see the initial true
     * until some checked method has run.
     */
    private boolean enabled = true;

    public final void setContext(Context context) {
        this.context = context;
    }

    private PiccDevice() {

    }

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot create two
     * instances. The context is not part of creation and is supplied separately through
     * setContext.
     */
    public synchronized static PiccDevice getInstance() {
        if (instance == null) {
            instance = new PiccDevice();
        }
        return instance;
    }

    /**
     * Queries ServiceUtils for the "PICC" module on every call rather than reusing the flag,
     * stores the answer for the methods that only read the flag, and throws ERROR_DISABLED before
     * any reader call when the module is off.
     */
    private void checkEnabled() throws PiccDevException {
        enabled = ServiceUtils.isModuleEnable("PICC", context);
        if (!enabled) {
            throw new PiccDevException(EPiccDevException.ERROR_DISABLED);
        }
    }

    /**
     * A PiccException is logged and rethrown as a PiccDevException carrying the code mapped by
     * DevErrorMapper, the same translation every method in this class uses.
     */
    @Override
    public void open() throws PiccDevException {
        checkEnabled();
        try {
            PiccManager.getInstance().piccOpen();
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Calls piccSetup with mode byte 0x72 and a fresh PICC_PARA, then copies the returned
     * structure field by field into a PiccPara. The driver version and date byte arrays become
     * strings through Utils.bytes2String, and each _w and _val value and the reserved array are
     * passed across unchanged.
     */
    public PiccPara readParam() throws PiccDevException {
        checkEnabled();
        PICC_PARA picoveDalPiccPara;
        try {
            picoveDalPiccPara = PiccManager.getInstance()
                    .piccSetup((byte) 0x72, new PICC_PARA());
            PiccPara piccPara = new PiccPara();
            piccPara.setDrvVer(Utils.bytes2String(picoveDalPiccPara.drv_ver));
            piccPara.setDrvDate(Utils.bytes2String(picoveDalPiccPara.drv_date));
            piccPara.setA_conduct_w(picoveDalPiccPara.a_conduct_w);
            piccPara.setA_conduct_val(picoveDalPiccPara.a_conduct_val);
            piccPara.setM_conduct_w(picoveDalPiccPara.m_conduct_w);
            piccPara.setM_conduct_val(picoveDalPiccPara.m_conduct_val);
            piccPara.setB_modulate_w(picoveDalPiccPara.b_modulate_w);
            piccPara.setB_modulate_val(picoveDalPiccPara.b_modulate_val);
            piccPara.setCard_buffer_w(picoveDalPiccPara.card_buffer_w);
            piccPara.setCard_buffer_val(picoveDalPiccPara.card_buffer_val);
            piccPara.setWait_retry_limit_w(picoveDalPiccPara.wait_retry_limit_w);
            piccPara.setWait_retry_limit_val(picoveDalPiccPara.wait_retry_limit_val);
            piccPara.setCard_type_check_w(picoveDalPiccPara.card_type_check_w);
            piccPara.setCard_type_check_val(picoveDalPiccPara.card_type_check_val);
            piccPara.setCard_RxThreshold_w(picoveDalPiccPara.card_RxThreshold_w);
            piccPara.setCard_RxThreshold_val(picoveDalPiccPara.card_RxThreshold_val);
            piccPara.setF_modulate_w(picoveDalPiccPara.f_modulate_w);
            piccPara.setF_modulate_val(picoveDalPiccPara.f_modulate_val);
            piccPara.setA_modulate_w(picoveDalPiccPara.a_modulate_w);
            piccPara.setA_modulate_val(picoveDalPiccPara.a_modulate_val);
            piccPara.setA_card_RxThreshold_w(picoveDalPiccPara.a_card_RxThreshold_w);
            piccPara.setA_card_RxThreshold_val(picoveDalPiccPara.a_card_RxThreshold_val);
            piccPara.setA_card_antenna_gain_w(picoveDalPiccPara.a_card_antenna_gain_w);
            piccPara.setA_card_antenna_gain_val(picoveDalPiccPara.a_card_antenna_gain_val);
            piccPara.setB_card_antenna_gain_w(picoveDalPiccPara.b_card_antenna_gain_w);
            piccPara.setB_card_antenna_gain_val(picoveDalPiccPara.b_card_antenna_gain_val);
            piccPara.setF_card_antenna_gain_w(picoveDalPiccPara.f_card_antenna_gain_w);
            piccPara.setF_card_antenna_gain_val(picoveDalPiccPara.f_card_antenna_gain_val);
            piccPara.setF_card_RxThreshold_w(picoveDalPiccPara.f_card_RxThreshold_w);
            piccPara.setF_card_RxThreshold_val(picoveDalPiccPara.f_card_RxThreshold_val);
            piccPara.setReserved(picoveDalPiccPara.reserved);
            return piccPara;
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Mirror of readParam: builds a new PICC_PARA from every PiccPara getter and hands it to
     * piccSetup with mode byte 0x77. Driver version and date must be non-null because getBytes is
     * called on them directly; their bytes, like the reserved array, go through copyBytes, so
     * overlong values are cut to the target array size.
     */
    public void setParam(PiccPara param) throws PiccDevException {
        checkEnabled();
        try {
            PICC_PARA picoveDalPiccPara = new PICC_PARA();
            // String.getBytes() uses the platform default charset, so non-ASCII text can take more
            // bytes than characters and then be cut by copyBytes.
            copyBytes(param.getDrvVer().getBytes(), picoveDalPiccPara.drv_ver);
            copyBytes(param.getDrvDate().getBytes(), picoveDalPiccPara.drv_date);
            picoveDalPiccPara.a_conduct_w = param.getA_conduct_w();
            picoveDalPiccPara.a_conduct_val = param.getA_conduct_val();
            picoveDalPiccPara.m_conduct_w = param.getM_conduct_w();
            picoveDalPiccPara.m_conduct_val = param.getM_conduct_val();
            picoveDalPiccPara.b_modulate_w = param.getB_modulate_w();
            picoveDalPiccPara.b_modulate_val = param.getB_modulate_val();
            picoveDalPiccPara.card_buffer_w = param.getCard_buffer_w();
            picoveDalPiccPara.card_buffer_val = param.getCard_buffer_val();
            picoveDalPiccPara.wait_retry_limit_w = param.getWait_retry_limit_w();
            picoveDalPiccPara.wait_retry_limit_val = param.getWait_retry_limit_val();
            picoveDalPiccPara.card_type_check_w = param.getCard_type_check_w();
            picoveDalPiccPara.card_type_check_val = param.getCard_type_check_val();
            picoveDalPiccPara.card_RxThreshold_w = param.getCard_RxThreshold_w();
            picoveDalPiccPara.card_RxThreshold_val = param.getCard_RxThreshold_val();
            picoveDalPiccPara.f_modulate_w = param.getF_modulate_w();
            picoveDalPiccPara.f_modulate_val = param.getF_modulate_val();
            picoveDalPiccPara.a_modulate_w = param.getA_modulate_w();
            picoveDalPiccPara.a_modulate_val = param.getA_modulate_val();
            picoveDalPiccPara.a_card_RxThreshold_w = param.getA_card_RxThreshold_w();
            picoveDalPiccPara.a_card_RxThreshold_val = param.getA_card_RxThreshold_val();
            picoveDalPiccPara.a_card_antenna_gain_w = param.getA_card_antenna_gain_w();
            picoveDalPiccPara.a_card_antenna_gain_val = param.getA_card_antenna_gain_val();
            picoveDalPiccPara.b_card_antenna_gain_w = param.getB_card_antenna_gain_w();
            picoveDalPiccPara.b_card_antenna_gain_val = param.getB_card_antenna_gain_val();
            picoveDalPiccPara.f_card_antenna_gain_w = param.getF_card_antenna_gain_w();
            picoveDalPiccPara.f_card_antenna_gain_val = param.getF_card_antenna_gain_val();
            picoveDalPiccPara.f_card_RxThreshold_w = param.getF_card_RxThreshold_w();
            picoveDalPiccPara.f_card_RxThreshold_val = param.getF_card_RxThreshold_val();
            copyBytes(param.getReserved(), picoveDalPiccPara.reserved);
            PiccManager.getInstance().piccSetup((byte) 0x77, picoveDalPiccPara);
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Copies as many leading bytes as both arrays hold and leaves dst untouched when either array
     * is null or empty. For example, a 12-byte src into an 8-byte dst copies bytes 0 to 7 and
     * drops the last 4, while a 3-byte src fills only dst[0..2].
     */
    private static void copyBytes(byte[] src, byte[] dst) {
        if (src == null || src.length == 0 || dst == null || dst.length == 0) {
            return;
        }
        int length = src.length > dst.length ? dst.length : src.length;
        System.arraycopy(src, 0, dst, 0, length);
    }

    /**
     * Encodes the timeout as decimal text, not as a binary number. It serializes a new PICC_PARA,
     * overwrites the start of that buffer with the ASCII digits, reloads the structure from the
     * buffer and sends it with mode byte 0x74. For example, 1500 writes the four bytes
     * '1','5','0','0' at offsets 0 to 3 and leaves the rest of the buffer as serialized.
     */
    public void setFelicaTimeOut(long timeout) throws PiccDevException {
        checkEnabled();
        PICC_PARA piccPara = new PICC_PARA();
        byte[] paramBuf = piccPara.serialToBuffer();
        byte[] timeoutDigits = String.valueOf(timeout).getBytes();
        System.arraycopy(timeoutDigits, 0, paramBuf, 0, timeoutDigits.length);
        piccPara.serialFromBuffer(paramBuf);
        try {
            PiccManager.getInstance().piccSetup((byte) 0x74, piccPara);
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Polls for a card in the enum's mode and copies type, serial, CID and other data into a
     * PiccCardInfo. It returns null when PiccManager gives back no card info, so callers must test
     * the result.
     */
    @Override
    public PiccCardInfo detect(EDetectMode mode) throws PiccDevException {
        if (!enabled) {
            throw new PiccDevException(EPiccDevException.ERROR_DISABLED);
        }

        try {
            PiccManager.PiccCardInfo cardInfo = PiccManager.getInstance().piccDetect(mode.getDetectMode());
            PiccCardInfo card = null;
            if (cardInfo != null) {
                card = new PiccCardInfo();
                card.setCardType(cardInfo.CardType);
                card.setSerialInfo(cardInfo.SerialInfo);
                card.setCID(cardInfo.CID);
                card.setOther(cardInfo.Other);
            }
            return card;
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Sends a raw APDU byte array to the card with the given CID. ApduUtils parses the bytes into
     * an APDU_SEND, and ApduUtils.getApduReponseData turns the response structure back into plain
     * bytes.
     */
    public byte[] isoCommand(byte cid, byte[] apdu) throws PiccDevException {
        if (!enabled) {
            throw new PiccDevException(EPiccDevException.ERROR_DISABLED);
        }

        // A null result means the bytes could not be turned into an APDU_SEND; this is reported as
        // DEVICES_ERR_UNEXPECTED before anything reaches the reader.
        APDU_SEND picoveDalApduSend = ApduUtils.getApduSend(apdu);
        if (picoveDalApduSend == null) {
            throw new PiccDevException(EPiccDevException.DEVICES_ERR_UNEXPECTED);
        }

        try {
            return ApduUtils.getApduReponseData(PiccManager.getInstance().piccIsoCommand(cid, picoveDalApduSend));
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Forwards the removal mode's code and the parameter byte to piccRemove.
     */
    public void remove(EPiccRemoveMode mode, byte param) throws PiccDevException {
        checkEnabled();
        try {
            PiccManager.getInstance().piccRemove(mode.getPiccRemoveMode(), param);
        } catch (PiccException e) {
            e.printStackTrace();
            // Only this method rewrites code 6 to 27 before mapping, so a 6 from piccRemove is
            // reported as whatever DevErrorMapper assigns to 27 rather than to 6.
            if (e.exceptionCode == 6) {
                e.exceptionCode = 27;
            }
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Like open, it throws ERROR_DISABLED without calling piccClose if the module has been
     * disabled since the reader was opened.
     */
    @Override
    public void close() throws PiccDevException {
        checkEnabled();
        try {
            PiccManager.getInstance().piccClose();
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Passes the key type code, block number, key bytes and serial to m1Authority. This method and
     * m1Read, m1Write and m1Operate make no length or range checks on block numbers or buffers.
     */
    public void m1Auth(EM1KeyType type, byte nBlkNo, byte[] pKey, byte[] pSerial) throws PiccDevException {
        checkEnabled();
        try {
            PiccManager.getInstance().m1Authority(type.getM1KeyType(), nBlkNo, pKey, pSerial);
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Returns the block bytes exactly as m1ReadBlock gives them.
     */
    public byte[] m1Read(byte nBlkNo) throws PiccDevException {
        checkEnabled();
        try {
            return PiccManager.getInstance().m1ReadBlock(nBlkNo);
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    public void m1Write(byte nBlkNo, byte[] pBuf) throws PiccDevException {
        checkEnabled();
        try {
            PiccManager.getInstance().m1WriteBlock(nBlkNo, pBuf);
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Converts the operation enum to its code and forwards the value bytes and the update block
     * number unchanged.
     */
    public void m1Operate(EM1OperateType type, byte nBlkNo, byte[] pValue, byte nUpdateBlock) throws PiccDevException {
        checkEnabled();
        try {
            PiccManager.getInstance().m1Operate(type.getM1OperateType(), nBlkNo, pValue, nUpdateBlock);
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Both bytes go to piccInitFelica unchanged.
     */
    public void initFelica(byte byBaudrate, byte byCardType) throws PiccDevException {
        checkEnabled();
        try {
            PiccManager.getInstance().piccInitFelica(byBaudrate, byCardType);
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Treats byColor as a bit mask over four lights with ids 1, 2, 4 and 8, switching each on when
     * its bit is set and off when it is clear, so all four are set on every call. For example,
     * 0x05 turns on 1 and 4 and turns off 2 and 8, and bits above 0x08 are ignored. If one
     * piccLight call throws, the lights after it keep their previous state.
     */
    public void setLed(byte byColor) throws PiccDevException {
        checkEnabled();
        try {
            PiccManager piccManager = PiccManager.getInstance();
            if ((byColor & 1) == 1) {
                piccManager.piccLight((byte) 1, (byte) 1);
            } else {
                piccManager.piccLight((byte) 1, (byte) 0);
            }
            if ((byColor & 2) == 2) {
                piccManager.piccLight((byte) 2, (byte) 1);
            } else {
                piccManager.piccLight((byte) 2, (byte) 0);
            }
            if ((byColor & 4) == 4) {
                piccManager.piccLight((byte) 4, (byte) 1);
            } else {
                piccManager.piccLight((byte) 4, (byte) 0);
            }
            if ((byColor & 8) == 8) {
                piccManager.piccLight((byte) 8, (byte) 1);
            } else {
                piccManager.piccLight((byte) 8, (byte) 0);
            }
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Structured variant of isoCommand: PosApiUtils converts the ApduSendInfo into an APDU_SEND
     * and the reader's response into an ApduRespInfo. Unlike isoCommand, there is no null test on
     * the converted request here.
     */
    public ApduRespInfo isoCommandByApdu(byte cid, ApduSendInfo apduSend) throws PiccDevException {
        if (!enabled) {
            throw new PiccDevException(EPiccDevException.ERROR_DISABLED);
        }

        try {
            APDU_SEND picoveDalApduSend = PosApiUtils.toApdu_send(apduSend);
            return PosApiUtils.toApduRespInfo(PiccManager.getInstance().piccIsoCommand(cid, picoveDalApduSend));
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Passes raw command bytes and the timeout in milliseconds to piccCmdExchange and returns its
     * reply bytes unchanged.
     */
    public byte[] cmdExchange(byte[] cmdData, int timeoutInMs) throws PiccDevException {
        if (!enabled) {
            throw new PiccDevException(EPiccDevException.ERROR_DISABLED);
        }
        try {
            return PiccManager.getInstance().piccCmdExchange(cmdData, timeoutInMs);
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }

    /**
     * Same as detect(EDetectMode) but takes the detection mode as a raw byte; it also returns null
     * when no card info comes back.
     */
    public PiccCardInfo detect(byte detMode) throws PiccDevException {
        if (!enabled) {
            throw new PiccDevException(EPiccDevException.ERROR_DISABLED);
        }

        try {
            PiccManager.PiccCardInfo cardInfo = PiccManager.getInstance().piccDetect(detMode);
            PiccCardInfo card = null;
            if (cardInfo != null) {
                card = new PiccCardInfo();
                card.setCardType(cardInfo.CardType);
                card.setSerialInfo(cardInfo.SerialInfo);
                card.setCID(cardInfo.CID);
                card.setOther(cardInfo.Other);
            }
            return card;
        } catch (PiccException e) {
            e.printStackTrace();
            EPiccDevException exception = DevErrorMapper.getInstance().toPiccException(e.exceptionCode);
            throw new PiccDevException(exception);
        }
    }
}

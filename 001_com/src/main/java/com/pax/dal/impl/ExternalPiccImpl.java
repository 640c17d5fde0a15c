/*
 * Drives a contactless card reader on the PINPAD serial port by exchanging framed commands with
 * it. Each frame is a start byte, a two-byte big-endian length that counts the command byte and
 * its parameters, the command byte, the parameters, and an XOR checksum added by appendLrc. Public
 * operations build a frame, pass it through appendLrc and then transceive, and parse the two-byte
 * status at the head of the returned payload. readParam and setParam instead go through
 * PiccManager.piccSetup. All instances share one singleton, whose serial channel is rebuilt on
 * every getInstance call.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.PiccException;
import com.pax.api.PiccManager;
import com.pax.api.model.APDU_SEND;
import com.pax.api.model.PICC_PARA;
import com.pax.dal.IComm;
import com.pax.dal.IPicc;
import com.pax.dal.comm.impl.DalCommManager;
import com.pax.dal.entity.ApduRespInfo;
import com.pax.dal.entity.ApduSendInfo;
import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.EM1KeyType;
import com.pax.dal.entity.EM1OperateType;
import com.pax.dal.entity.EPiccRemoveMode;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.entity.PiccPara;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.EPiccDevException;
import com.pax.dal.exceptions.PiccDevException;
import com.pax.dal.impl.utils.ApduUtils;
import com.pax.dal.impl.utils.AppLog;
import com.pax.dal.impl.utils.ConvertUtils;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.impl.utils.Utils;

import java.util.Arrays;

class ExternalPiccImpl implements IPicc {

    /**
     * Shared singleton. It is created on the first getInstance call and keeps the Context it was
     * first given.
     */
    private static ExternalPiccImpl instance;
    /**
     * First byte of every request frame. transceive also reads one such leading byte from each
     * reply before the length.
     */
    private final byte frameStart = (byte) 0xf1;
    private final byte cmdOpen = (byte) 0xb1; // 打开寻卡设备
    private final byte cmdDetect = (byte) 0xb3; // 寻卡
    private final byte cmdIsoCommand = (byte) 0xb4; // ISO命令
    private final byte cmdRemove = (byte) 0xb5; // 移卡
    private final byte cmdClose = (byte) 0xb6; // 关闭寻卡设备
    private final byte cmdM1Auth = (byte) 0xb7; // M1验证
    private final byte cmdM1Read = (byte) 0xb8; // M1读块
    private final byte cmdM1Write = (byte) 0xb9; // M1写块
    private final byte cmdM1Operate = (byte) 0xba; // M1运算
    private final byte cmdSetLed = (byte) 0xbb; // 设置LED指令
    private final byte cmdSpare = (byte) 0xbd; // 备用指令
    /**
     * Used as the connect, send and receive timeout for each exchange in transceive.
     */
    private final int timeoutMs = 3000;
    private Context context;
    /**
     * Serial channel used by transceive. It is null until getInstance assigns it, and each
     * getInstance call replaces it.
     */
    private IComm comm = null;

    private ExternalPiccImpl(Context appContext) {
        this.context = appContext;
    }

    /**
     * Returns the shared instance and opens a fresh UART channel on the PINPAD port at 9600 baud,
     * 8 data bits, even parity and 1 stop bit. A later call with a different Context replaces the
     * channel but keeps the first Context for the module-enable checks.
     */
    public static ExternalPiccImpl getInstance(Context appContext) {
        if (instance == null) {
            instance = new ExternalPiccImpl(appContext);
        }
        UartParam uartParam = new UartParam();
        uartParam.setPort(EUartPort.PINPAD);
        uartParam.setAttr("9600,8,e,1");
        instance.comm = DalCommManager.getInstance(appContext).getUartComm(uartParam);
        return instance;
    }

    /**
     * 检查当前 RFID 模块是否开启
     *
     *@throws PiccDevException PiccDev异常信息
     */
    private void checkPiccEnabled() throws PiccDevException {
        // Every card operation except open and close calls this first, so those operations throw
        // ERROR_DISABLED when the module is off instead of sending anything.
        if (!ServiceUtils.isModuleEnable("PICC", context)) {
            throw new PiccDevException(EPiccDevException.ERROR_DISABLED);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void open() throws PiccDevException {
        // When the module is disabled, open silently does nothing rather than throwing. The reply
        // is read, but its status is not checked.
        if (ServiceUtils.isModuleEnable("PICC", context)) {
            // Length 0x0001 covers only the command byte. appendLrc turns the frame into f1 00 01
            // b1 41, because f1^00^01^b1 = 41.
            byte[] request = new byte[]{frameStart, 0x00, 0x01, cmdOpen};
            transceive(appendLrc(request));
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void close() throws PiccDevException {
        // Mirrors open: it is skipped when the module is off, and the reply status is ignored.
        if (ServiceUtils.isModuleEnable("PICC", context)) {
            byte[] request = new byte[]{frameStart, 0x00, 0x01, cmdClose};
            transceive(appendLrc(request));
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public PiccPara readParam() throws PiccDevException {
        checkPiccEnabled();

        try {
            // Reads the parameters through PiccManager rather than over the serial frames. Each
            // field is then copied one-to-one into the DAL PiccPara, and the two byte-array fields
            // are converted to strings.
            PICC_PARA picc_para = PiccManager.getInstance().piccSetup((byte) 114, new PICC_PARA());
            PiccPara dalPara = new PiccPara();
            dalPara.setDrvVer(Utils.bytes2String(picc_para.drv_ver));
            dalPara.setDrvDate(Utils.bytes2String(picc_para.drv_date));
            dalPara.setA_conduct_w(picc_para.a_conduct_w);
            dalPara.setA_conduct_val(picc_para.a_conduct_val);
            dalPara.setM_conduct_w(picc_para.m_conduct_w);
            dalPara.setM_conduct_val(picc_para.m_conduct_val);
            dalPara.setB_modulate_w(picc_para.b_modulate_w);
            dalPara.setB_modulate_val(picc_para.b_modulate_val);
            dalPara.setCard_buffer_w(picc_para.card_buffer_w);
            dalPara.setCard_buffer_val(picc_para.card_buffer_val);
            dalPara.setWait_retry_limit_w(picc_para.wait_retry_limit_w);
            dalPara.setWait_retry_limit_val(picc_para.wait_retry_limit_val);
            dalPara.setCard_type_check_w(picc_para.card_type_check_w);
            dalPara.setCard_type_check_val(picc_para.card_type_check_val);
            dalPara.setCard_RxThreshold_w(picc_para.card_RxThreshold_w);
            dalPara.setCard_RxThreshold_val(picc_para.card_RxThreshold_val);
            dalPara.setF_modulate_w(picc_para.f_modulate_w);
            dalPara.setF_modulate_val(picc_para.f_modulate_val);
            dalPara.setA_modulate_w(picc_para.a_modulate_w);
            dalPara.setA_modulate_val(picc_para.a_modulate_val);
            dalPara.setA_card_RxThreshold_w(picc_para.a_card_RxThreshold_w);
            dalPara.setA_card_RxThreshold_val(picc_para.a_card_RxThreshold_val);
            dalPara.setA_card_antenna_gain_w(picc_para.a_card_antenna_gain_w);
            dalPara.setA_card_antenna_gain_val(picc_para.a_card_antenna_gain_val);
            dalPara.setB_card_antenna_gain_w(picc_para.b_card_antenna_gain_w);
            dalPara.setB_card_antenna_gain_val(picc_para.b_card_antenna_gain_val);
            dalPara.setF_card_antenna_gain_w(picc_para.f_card_antenna_gain_w);
            dalPara.setF_card_antenna_gain_val(picc_para.f_card_antenna_gain_val);
            dalPara.setF_card_RxThreshold_w(picc_para.f_card_RxThreshold_w);
            dalPara.setF_card_RxThreshold_val(picc_para.f_card_RxThreshold_val);
            dalPara.setReserved(picc_para.reserved);

            return dalPara;
        } catch (PiccException e) {
            e.printStackTrace();
            DevErrorMapper.getInstance();
            // The library's numeric exception code is mapped to the DAL error enum, so callers
            // only ever see PiccDevException.
            EPiccDevException exp = DevErrorMapper.toPiccException(e.exceptionCode);

            throw new PiccDevException(exp);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setParam(PiccPara param) throws PiccDevException {
        checkPiccEnabled();

        // Builds the library structure field by field from the DAL object. getDrvVer and
        // getDrvDate must be non-null, because their bytes are taken directly.
        PICC_PARA picc_para = new PICC_PARA();
        picc_para.drv_ver = param.getDrvVer().getBytes();
        picc_para.drv_date = param.getDrvDate().getBytes();
        picc_para.a_conduct_w = param.getA_conduct_w();
        picc_para.a_conduct_val = param.getA_conduct_val();
        picc_para.m_conduct_w = param.getM_conduct_w();
        picc_para.m_conduct_val = param.getM_conduct_val();
        picc_para.b_modulate_w = param.getB_modulate_w();
        picc_para.b_modulate_val = param.getB_modulate_val();
        picc_para.card_buffer_w = param.getCard_buffer_w();
        picc_para.card_buffer_val = param.getCard_buffer_val();
        picc_para.wait_retry_limit_w = param.getWait_retry_limit_w();
        picc_para.wait_retry_limit_val = param.getWait_retry_limit_val();
        picc_para.card_type_check_w = param.getCard_type_check_w();
        picc_para.card_type_check_val = param.getCard_type_check_val();
        picc_para.card_RxThreshold_w = param.getCard_RxThreshold_w();
        picc_para.card_RxThreshold_val = param.getCard_RxThreshold_val();
        picc_para.f_modulate_w = param.getF_modulate_w();
        picc_para.f_modulate_val = param.getF_modulate_val();
        picc_para.a_modulate_w = param.getA_modulate_w();
        picc_para.a_modulate_val = param.getA_modulate_val();
        picc_para.a_card_RxThreshold_w = param.getA_card_RxThreshold_w();
        picc_para.a_card_RxThreshold_val = param.getA_card_RxThreshold_val();
        picc_para.a_card_antenna_gain_w = param.getA_card_antenna_gain_w();
        picc_para.a_card_antenna_gain_val = param.getA_card_antenna_gain_val();
        picc_para.b_card_antenna_gain_w = param.getB_card_antenna_gain_w();
        picc_para.b_card_antenna_gain_val = param.getB_card_antenna_gain_val();
        picc_para.f_card_antenna_gain_w = param.getF_card_antenna_gain_w();
        picc_para.f_card_antenna_gain_val = param.getF_card_antenna_gain_val();
        picc_para.f_card_RxThreshold_w = param.getF_card_RxThreshold_w();
        picc_para.f_card_RxThreshold_val = param.getF_card_RxThreshold_val();
        picc_para.reserved = param.getReserved();

        try {
            // Writes the parameters through PiccManager with a different mode byte from readParam.
            // Library failures are mapped exactly as in readParam.
            PiccManager.getInstance().piccSetup((byte) 119, picc_para);
        } catch (PiccException e) {
            e.printStackTrace();
            DevErrorMapper.getInstance();
            EPiccDevException exp = DevErrorMapper.toPiccException(e.exceptionCode);
            throw new PiccDevException(exp);
        }

    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setFelicaTimeOut(long timeout) throws PiccDevException {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public PiccCardInfo detect(EDetectMode eDetectMode) throws PiccDevException {
        checkPiccEnabled();

        // Length 6 covers the command byte, the detect mode and four zero parameter bytes, so the
        // frame is 9 bytes before the checksum.
        byte[] request = new byte[]{frameStart, 0x00, 0x06, cmdDetect, eDetectMode.getDetectMode(), 0x00, 0x00, 0x00,
            0x00};
        request = appendLrc(request);

        byte[] response = transceive(request);
        // A reply of fewer than 6 payload bytes means no card: null, not an exception. A lost
        // reply throws in transceive.
        if (response == null || response.length < 6) {
            return null;
        }

        // Builds the status big-endian from the first two payload bytes. For example, 00 05 gives
        // 5.
        short status = (short) (((response[0] << 8) & 0xFF00) | (response[1] & 0xFF));
        PiccCardInfo piccCardInfo = null;
        // On status 0 the payload layout is status(2), card type, one serial byte, CID and one
        // further byte, which is why at least 6 bytes are required.
        if (status == 0x0000) {
            piccCardInfo = new PiccCardInfo();
            piccCardInfo.setCardType(response[2]);
            piccCardInfo.setSerialInfo(new byte[]{response[3]});
            piccCardInfo.setCID(response[4]);
            piccCardInfo.setOther(new byte[]{response[5]});
        } else if (status != 0x0003 && status != 0x0005 && status != 0x0006) {
            DevErrorMapper.getInstance();
            EPiccDevException exp = DevErrorMapper.toPiccException(status);
            throw new PiccDevException(exp);
        }
        return piccCardInfo;
    }

    @Override
    public PiccCardInfo detect(byte detMode) throws PiccDevException {
        checkPiccEnabled();

        byte[] request = new byte[]{frameStart, 0x00, 0x06, cmdDetect, detMode, 0x00, 0x00, 0x00, 0x00};
        request = appendLrc(request);

        byte[] response = transceive(request);
        if (response == null || response.length < 6) {
            return null;
        }

        short status = (short) (((response[0] << 8) & 0xFF00) | (response[1] & 0xFF));
        PiccCardInfo piccCardInfo = null;
        if (status == 0x0000) {
            piccCardInfo = new PiccCardInfo();
            piccCardInfo.setCardType(response[2]);
            piccCardInfo.setSerialInfo(new byte[]{response[3]});
            piccCardInfo.setCID(response[4]);
            piccCardInfo.setOther(new byte[]{response[5]});
        } else if (status != 0x0003 && status != 0x0005 && status != 0x0006) {
            DevErrorMapper.getInstance();
            EPiccDevException exp = DevErrorMapper.toPiccException(status);
            throw new PiccDevException(exp);
        }
        return piccCardInfo;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] isoCommand(byte slot, byte[] data) throws PiccDevException {
        checkPiccEnabled();

        // Splits the APDU into its header, Lc, data and Le. A null result means the data could not
        // be parsed, and nothing is sent.
        APDU_SEND apduSend = ApduUtils.getApduSend(data);
        if (apduSend == null) {
            throw new PiccDevException(EPiccDevException.DEVICES_ERR_UNEXPECTED);
        }

        // Frame size is start(1) + length(2) + command(1) + slot(1) + APDU header(4) + Lc(2) +
        // data(Lc) + Le(2) = 13 + Lc. The length field is therefore 10 + Lc. For example, Lc = 5
        // gives an 18-byte frame with length 15.
        byte[] request = new byte[13 + apduSend.Lc];
        request[0] = frameStart;
        System.arraycopy(ConvertUtils.shortToByteArray((short) (10 + apduSend.Lc),
            ConvertUtils.EEndian.BIG_ENDIAN), 0, request, 1, 2);
        request[3] = cmdIsoCommand;
        request[4] = slot;
        System.arraycopy(apduSend.Command, 0, request, 5, 4);
        System.arraycopy(ConvertUtils.shortToByteArray(apduSend.Lc,
            ConvertUtils.EEndian.BIG_ENDIAN), 0, request, 9, 2);
        System.arraycopy(apduSend.DataIn, 0, request, 11, apduSend.Lc);
        System.arraycopy(ConvertUtils.shortToByteArray(apduSend.Le,
            ConvertUtils.EEndian.BIG_ENDIAN), 0, request, 11 + apduSend.Lc, 2);

        request = appendLrc(request);

        byte[] response = transceive(request);
        // A missing or short reply and any non-zero status both yield null rather than an
        // exception. Only a failed exchange throws, from transceive.
        if (response == null || response.length < 6) {
            return null;
        }

        short status = (short) (((response[0] << 8) & 0xFF00) | (response[1] & 0xFF));
        if (status == 0x0000) {
            // A successful reply is status(2), a two-byte big-endian data length, and then the
            // data followed by two more bytes. All dataLen + 2 bytes from offset 4 are returned.
            // For example, dataLen 3 returns 5 bytes.
            int dataLen = (short) (((response[2] << 8) & 0xFF00) | (response[3] & 0xFF));
            byte[] apduRecv = new byte[2 + dataLen];
            System.arraycopy(response, 4, apduRecv, 0, apduRecv.length);
            return apduRecv;
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public ApduRespInfo isoCommandByApdu(byte cid, ApduSendInfo apduSend) throws PiccDevException {
        throw new PiccDevException(EPiccDevException.DEVICES_ERR_CONNECT);
    }

    /*
     * {@inheritDoc}
     *
     */
    @Override
    public void remove(EPiccRemoveMode ePiccRemoveMode, byte holdTime) throws PiccDevException {
        checkPiccEnabled();

        // Length 3 covers the command byte, the removal mode and the hold time. Only the exchange
        // itself is checked, not the reply status.
        byte[] request = new byte[]{frameStart, 0x00, 0x03, cmdRemove, ePiccRemoveMode.getPiccRemoveMode(),
            holdTime};
        transceive(appendLrc(request));
    }

    /*
     * {@inheritDoc}
     *
     */
    @Override
    public void m1Auth(EM1KeyType em1KeyType, byte blockNo, byte[] key, byte[] serial) throws PiccDevException {
        checkPiccEnabled();

        // Frame is start, length 19, command, key type, block number, 6 key bytes and 10 serial
        // bytes, 22 bytes in all. key must hold at least 6 bytes and serial at least 10, or
        // arraycopy throws.
        byte[] request = new byte[22];
        request[0] = frameStart;
        request[1] = 0x00;
        request[2] = 19;
        request[3] = cmdM1Auth;
        request[4] = em1KeyType.getM1KeyType();
        request[5] = blockNo;
        System.arraycopy(key, 0, request, 6, 6);
        System.arraycopy(serial, 0, request, 12, 10);

        // Authentication succeeds only on status 0. Any other status, or a reply too short to hold
        // one, becomes a PiccDevException.
        checkStatus(transceive(appendLrc(request)));
    }

    /*
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] m1Read(byte blockNo) throws PiccDevException {
        checkPiccEnabled();
        // Length 2 covers the command byte and the block number.
        byte[] request = new byte[]{frameStart, 0x00, 0x02, cmdM1Read, blockNo};

        byte[] response = transceive(appendLrc(request));
        if (response == null || response.length <= 4) {
            return null;
        }

        short status = (short) (((response[0] << 8) & 0xff00) | (response[1] & 0xff));
        // A read succeeds only on status 0x0004, unlike the 0 that the other M1 commands expect.
        // Any other status returns null instead of throwing.
        if (status != 0x0004)
            return null;

        // A block is 16 bytes, taken right after the status. The reply payload must therefore hold
        // at least 18 bytes for the copy to succeed.
        byte[] readData = new byte[16];
        System.arraycopy(response, 2, readData, 0, readData.length);

        return readData;
    }

    /*
     * {@inheritDoc}
     *
     */
    @Override
    public void m1Write(byte blockNo, byte[] data) throws PiccDevException {
        checkPiccEnabled();

        // Frame is start, length 18, command, block number and exactly 16 data bytes. data must
        // hold at least 16 bytes.
        byte[] request = new byte[21];
        request[0] = frameStart;
        request[1] = 0x00;
        request[2] = 18;
        request[3] = cmdM1Write;
        request[4] = blockNo;
        System.arraycopy(data, 0, request, 5, 16);

        checkStatus(transceive(appendLrc(request)));
    }

    /*
     * {@inheritDoc}
     *
     */
    @Override
    public void m1Operate(EM1OperateType em1OperateType, byte blockNo, byte[] value, byte updateBlockNo)
        throws PiccDevException {
        checkPiccEnabled();
        // Uses the same 18-byte length as m1Write. The parameters take only bytes 4 to 10
        // (operation, block, 4 value bytes, target block), and the remaining bytes stay zero.
        byte[] request = new byte[21];
        request[0] = frameStart;
        request[1] = 0x00;
        request[2] = 18;
        request[3] = cmdM1Operate;
        request[4] = em1OperateType.getM1OperateType();
        request[5] = blockNo;
        System.arraycopy(value, 0, request, 6, 4);
        request[10] = updateBlockNo;

        checkStatus(transceive(appendLrc(request)));
    }

    /*
     * {@inheritDoc}
     *
     */
    @Override
    public void initFelica(byte slot, byte mode) throws PiccDevException {
        // not implemented
    }

    /*
     * {@inheritDoc}
     *
     */
    @Override
    public void setLed(byte byColor) throws PiccDevException {
        checkPiccEnabled();
        // One 21-byte frame is reused for all four LED commands. Only bytes 4 and 5 are
        // overwritten each time, and a fresh checksum is appended per send.
        byte[] request = new byte[21];
        request[0] = frameStart;
        request[1] = 0x00;
        request[2] = 18;
        request[3] = cmdSetLed;

        // Each of the low four bits of byColor is sent as its own frame, with the bit as the first
        // byte and 1 for on or 0 for off as the second. All four frames always go out, so a clear
        // bit switches that LED off; byColor = 0x05 sends (01,01), (02,00), (04,01), (08,00). Bits
        // above 0x08 are ignored.
        byte[] data = new byte[2];
        if (0x01 == (byColor & 0x01)) {
            data[0] = 0x01;
            data[1] = 0x01;
        } else {
            data[0] = 0x01;
            data[1] = 0x00;
        }
        System.arraycopy(data, 0, request, 4, 2);
        // Each LED frame's reply is read but its status is not checked.
        transceive(appendLrc(request));

        if (0x02 == (byColor & 0x02)) {
            data[0] = 0x02;
            data[1] = 0x01;
        } else {
            data[0] = 0x02;
            data[1] = 0x00;
        }
        System.arraycopy(data, 0, request, 4, 2);
        transceive(appendLrc(request));

        if (0x04 == (byColor & 0x04)) {
            data[0] = 0x04;
            data[1] = 0x01;
        } else {
            data[0] = 0x04;
            data[1] = 0x00;
        }
        System.arraycopy(data, 0, request, 4, 2);
        transceive(appendLrc(request));

        if (0x08 == (byColor & 0x08)) {
            data[0] = 0x08;
            data[1] = 0x01;
        } else {
            data[0] = 0x08;
            data[1] = 0x00;
        }
        System.arraycopy(data, 0, request, 4, 2);
        transceive(appendLrc(request));

    }

    /**
     * Throws the reader's error for a reply whose status is not 0; a reply too short to hold the
     * status is a communication error.
     */
    private static void checkStatus(byte[] response) throws PiccDevException {
        // A null reply here means transceive got no leading byte or no full length field, and that
        // is reported as PICC_ERR_IO.
        if (response == null || response.length < 2) {
            throw new PiccDevException(EPiccDevException.PICC_ERR_IO);
        }
        short status = (short) (((response[0] << 8) & 0xFF00) | (response[1] & 0xFF));
        if (status != 0x0000) {
            DevErrorMapper.getInstance();
            // Non-zero statuses are translated through DevErrorMapper, the same mapping used by
            // detect.
            throw new PiccDevException(DevErrorMapper.toPiccException(status));
        }
    }

    /**
     * Sends one frame and returns only the payload of the reply. After the start byte, the
     * two-byte big-endian length and the command byte, it reads length minus one bytes, which
     * begin with the two-byte status that callers parse. Any exception, including a timeout, is
     * thrown as PICC_ERR_IO.
     */
    private byte[] transceive(byte[] request) throws PiccDevException {
        byte[] result = null;
        try {
            // Timeouts are set again before every connect, because the channel may have been
            // replaced by a later getInstance call.
            comm.setConnectTimeout(timeoutMs);
            comm.setRecvTimeout(timeoutMs);
            comm.setSendTimeout(timeoutMs);

            // The channel is connected and reset before each send, so the exchange does not rely
            // on open having been called on this channel.
            comm.connect();
            comm.reset();
            comm.send(request);

            // An M1 authentication frame is logged without its key bytes.
            AppLog.dald("sendRecv", "send datas = " + bcdToStr(request[3] == cmdM1Auth
                ? Arrays.copyOf(request, 6) : request));
            // Reads the reply's leading frame byte. If nothing arrives, the method returns null
            // instead of throwing.
            byte[] response = comm.recv(1);
            if (response == null || response.length <= 0) {
                return null;
            }
            AppLog.dald("CH", "CH = " + bcdToStr(response));

            response = comm.recv(2);
            if (response == null || response.length < 2) {
                return null;
            }
            AppLog.dald("length", "length = " + bcdToStr(response));
            // The length counts the command byte, so after reading that byte, len - 1 payload
            // bytes remain. For example, 00 07 means one command byte and then 6 payload bytes.
            short len = (short) (((response[0] << 8) & 0xFF00) | (response[1] & 0xFF));

            response = comm.recv(1);
            AppLog.dald("cmd", "cmd = " + bcdToStr(response));
            response = comm.recv(len - 1);
            AppLog.dald("recvData", "recvData = " + bcdToStr(response));
            // Only the payload is kept. The command byte and the trailing checksum are read and
            // logged but never compared.
            result = response;
            // Consumes the checksum byte so that the whole reply frame is read off the channel.
            response = comm.recv(1);
            AppLog.dald("LRC", "LRC = " + bcdToStr(response));
        } catch (Exception e) {
            AppLog.dald("sendRecv", "Exception = " + e.toString());
            throw new PiccDevException(EPiccDevException.PICC_ERR_IO);
        }
        return result;
    }

    /**
     * Returns a copy of the frame one byte longer, whose last byte is the XOR of every byte, start
     * byte included. For example, f1 00 02 b8 03 gives f1^00^02^b8^03 = 48.
     */
    private static byte[] appendLrc(byte[] request) {
        byte lrc = request[0];
        for (int i = 1; i < request.length; ++i) {
            lrc ^= request[i] & 0xff;
        }
        byte[] result = new byte[request.length + 1];
        System.arraycopy(request, 0, result, 0, request.length);
        result[request.length] = lrc;
        return result;
    }

    /**
     * Renders each byte as two uppercase hex digits, high nibble first, so { 0x0A, 0xF1 } becomes
     * "0AF1". It is used only for log text.
     */
    private static String bcdToStr(byte[] bcd) {
        char[] digital = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

        StringBuilder sb = new StringBuilder(bcd.length * 2);
        for (int i = 0; i < bcd.length; i++) {
            sb.append(digital[(bcd[i] & 0xf0) >>> 4]);
            sb.append(digital[bcd[i] & 0xf]);
        }
        return sb.toString();
    }

    @Override
    public byte[] cmdExchange(byte[] cmdData, int timeoutInMs) throws PiccDevException {
        throw new PiccDevException(EPiccDevException.DEVICES_ERR_CONNECT);
    }
}

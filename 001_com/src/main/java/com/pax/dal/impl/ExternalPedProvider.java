/*
 * Drives an external PIN pad over a UART link by building byte frames for each IPed request,
 * sending them and unpacking the reply. Two frame formats are used. The older one is opcode, one
 * length byte, payload and an XOR checksum, and goes through transceiveLrc. The newer one is built
 * by frameCommand with a 0xF3 lead byte, a 16-bit length, a class byte, payload and checksum, and
 * goes through transceiveLen. State shared across calls on the single instance is exMode, which
 * DES, MAC, key and PIN commands use unless it holds the 0xFFFFFFFF sentinel, and the port chosen
 * by setPort. Each public method that sends a frame first passes checkEnabled, directly or through
 * another method, and many interface methods throw a not-supported exception.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.dal.IComm;
import com.pax.dal.IPed;
import com.pax.dal.comm.impl.DalCommManager;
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
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.RSAKeyInfo;
import com.pax.dal.entity.RSAPinKey;
import com.pax.dal.entity.RSARecoverInfo;
import com.pax.dal.entity.SM2KeyPair;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;
import com.pax.dal.exceptions.EPedDevException;
import com.pax.dal.exceptions.PedDevException;
import com.pax.dal.impl.utils.AppLog;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.impl.utils.Utils;

/**
 * Lazily created singleton. The Context from the first getInstance call is kept and used for the
 * module check and for obtaining UART channels; contexts passed later are ignored.
 */
class ExternalPedProvider implements IPed {
    private static final String TAG = ExternalPedProvider.class.getSimpleName();

    /**
     * The one shared instance, so exMode and port set by one caller affect every later caller.
     */
    private static ExternalPedProvider instance = null;
    private Context context;
    /**
     * Base timeout in milliseconds, applied to connect, send and receive for each exchange; PIN
     * and input commands add their own wait time on top of it.
     */
    private int commTimeout = 5 * 1000;
    /**
     * 0xFFFFFFFF is the sentinel for no mode set, in which case each command picks its own default
     * mode byte. Any other value is sent as its low 8 bits.
     */
    private int exMode = 0xFFFFFFFF;
    /**
     * Serial port used by both transceivers; setPort replaces it.
     */
    private EUartPort port = EUartPort.PINPAD;

    private ExternalPedProvider(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two instances with
     * separate exMode and port state.
     */
    public static synchronized ExternalPedProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ExternalPedProvider(context);
        }
        return instance;
    }

    /**
     * Runs before any frame is built, so a disabled module fails with ERROR_DISABLED without
     * touching the serial port.
     */
    private void checkEnabled() throws PedDevException {
        if (!ServiceUtils.isModuleEnable("PED", context)) {
            throw new PedDevException(EPedDevException.ERROR_DISABLED);
        }
    }

    /**
     * Chooses a wire format from the destination key type. TMK and TDK use command 0x80, TPK and
     * TAK use 0x81, and every other type, including the SM4 ones, uses the newer framing with
     * class 0x01. The check arguments take no part in the frames built here.
     */
    @Override
    public void writeKey(EPedKeyType srcKeyType, byte srcKeyIndex, EPedKeyType dstKeyType, byte dstKeyIndex,
                         byte[] keyValue, ECheckMode checkMode, byte[] checkValue) throws PedDevException {
        checkEnabled();

        // TLK is refused before any length or mode checks.
        if (dstKeyType == EPedKeyType.TLK) {
            throw new PedDevException(EPedDevException.PED_ERR_KEY_TYPE);
        }
        if (keyValue == null) {
            throw new PedDevException(EPedDevException.PED_ERR_PARAM_PTR_NULL);
        }

        // write key
        int curExMode = exMode;
        // cmdLen counts the index byte, the mode byte and the key, so exMode fixes the key length:
        // mode 0x01 needs 8 bytes, 0x03 needs 16 and 0x07 needs 24. With exMode unset, mode 0x03
        // and a 16-byte key are used, so a 16-byte key gives cmdLen 0x12 and a 21-byte frame.
        if (dstKeyType == EPedKeyType.TMK || dstKeyType == EPedKeyType.TDK) {
            int cmdLen;
            if (exMode == 0xFFFFFFFF) {
                cmdLen = 0x12;      // dstKeyIdx, exMode, keyValue
                curExMode = 0x03;
            } else if (exMode == 0x01) {
                cmdLen = 0x0A;
            } else if (exMode == 0x03) {
                cmdLen = 0x12;
            } else if (exMode == 0x07) {
                cmdLen = 0x1A;
            } else {
                throw new PedDevException(EPedDevException.PED_ERR_EX_A_INVALID_MODE);
            }
            // The key must fill the payload exactly; any other length is rejected before anything
            // is sent.
            if (keyValue.length != (cmdLen - 2)) {
                throw new PedDevException(EPedDevException.PED_ERR_EX_A_WKEY_LEN);
            }

            // The top bit of the index byte tells the device which type it is: cleared for TMK,
            // set for TDK. Index 5 is sent as 0x05 for a TMK and 0x85 for a TDK.
            byte b = 0;
            if (dstKeyType == EPedKeyType.TMK) {
                b = (byte) (dstKeyIndex & 0x7F);
            } else {
                b = (byte) (dstKeyIndex | 0x80);
            }

            // Frame layout: 0x80, cmdLen, index byte, mode, key, checksum. That is 3 + cmdLen
            // bytes, because the opcode, the length byte and the checksum sit outside cmdLen.
            byte[] dataIn = new byte[3 + cmdLen];
            dataIn[0] = (byte) 0x80;
            dataIn[1] = (byte) cmdLen;
            dataIn[2] = b;
            dataIn[3] = (byte) curExMode;
            System.arraycopy(keyValue, 0, dataIn, 4, keyValue.length);
            // The checksum is the XOR of every byte before it, which is what the device and
            // transceiveLrc both compute.
            dataIn[dataIn.length - 1] = xorChecksum(dataIn, dataIn.length - 1);
            transceiveLrc(port, dataIn, this.commTimeout);
        } else if (dstKeyType == EPedKeyType.TPK || dstKeyType == EPedKeyType.TAK) {
            // Here the payload also carries the source key index, so the key is cmdLen - 3 bytes
            // long. cmdLen 0x0B means 8 bytes, 0x13 means 16 and 0x1B means 24. Unset exMode
            // defaults to mode 0xB3 with a 16-byte key.
            int cmdLen;
            if (exMode == 0xFFFFFFFF) {
                cmdLen = 0x13;      // srcKeyIdx, dstKeyIdx, exMode, keyValue
                curExMode = 0xB3;
            } else if (exMode == 0x01 || exMode == 0x81) {
                cmdLen = 0x0B;
            } else if ((exMode == 0x03) || (exMode == 0x31) || (exMode == 0x83) || (exMode == 0xB1)) {
                cmdLen = 0x0B;
            } else if ((exMode == 0x07) || (exMode == 0x87) || (exMode == 0x71) || (exMode == 0xF1)) {
                cmdLen = 0x0B;
            } else if ((exMode == 0x33) || (exMode == 0xB3) || (exMode == 0x73) || (exMode == 0xF3)) {
                cmdLen = 0x13;
            } else if ((exMode == 0x77) || (exMode == 0xF7)) {
                cmdLen = 0x1B;
            } else {
                throw new PedDevException(EPedDevException.PED_ERR_EX_A_INVALID_MODE);
            }
            if (keyValue.length != (cmdLen - 3)) {
                throw new PedDevException(EPedDevException.PED_ERR_EX_A_WKEY_LEN);
            }

            // Layout: 0x81, cmdLen, source index, destination index, mode, key, checksum. For a
            // 16-byte key that is 22 bytes.
            byte[] dataIn = new byte[3 + cmdLen];
            dataIn[0] = (byte) 0x81;
            dataIn[1] = (byte) cmdLen;
            dataIn[2] = srcKeyIndex;
            dataIn[3] = dstKeyIndex;
            dataIn[4] = (byte) curExMode;
            System.arraycopy(keyValue, 0, dataIn, 5, keyValue.length);
            dataIn[dataIn.length - 1] = xorChecksum(dataIn, dataIn.length - 1);
            transceiveLrc(port, dataIn, this.commTimeout);
        } else {
            // The remaining types take only a 16-byte key (19 - 3). Because the index is a signed
            // byte, both 0 and the values 0x80 to 0xFF fail the positive-index check.
            int cmdLen = 19;
            if (keyValue.length != (cmdLen - 3)) {
                throw new PedDevException(EPedDevException.PED_ERR_EX_A_WKEY_LEN);
            }
            if (dstKeyIndex <= 0) {
                throw new PedDevException(EPedDevException.PED_ERR_KEYIDX);
            }

            // Delimiter and mode bytes by type: SM4_TMK is 0/0, SM4_TDK 1/1, SM4_TPK 1/2 and
            // SM4_TAK 1/3. SM4_TMK and any non-SM4 type send source index 0, whatever the caller
            // passed.
            curExMode = 0;
            byte delimiter = 0;
            if (dstKeyType == EPedKeyType.SM4_TMK) {
                srcKeyIndex = 0;
                delimiter = 0x00;
                curExMode = 0x00;
            } else if (dstKeyType == EPedKeyType.SM4_TDK) {
                delimiter = 0x01;
                curExMode = 0x01;
            } else if (dstKeyType == EPedKeyType.SM4_TPK) {
                delimiter = 0x01;
                curExMode = 0x02;
            } else if (dstKeyType == EPedKeyType.SM4_TAK) {
                delimiter = 0x01;
                curExMode = 0x03;
            } else {
                srcKeyIndex = 0;
            }

            // checkData is empty, so the second copy adds nothing and dataIn holds exactly 5 + 16
            // = 21 bytes: source, delimiter, mode, destination, key length, key.
            byte[] checkData = new byte[0];
            byte[] dataIn = new byte[5 + checkData.length + keyValue.length];
            dataIn[0] = srcKeyIndex;
            dataIn[1] = delimiter;
            dataIn[2] = (byte)curExMode;
            dataIn[3] = dstKeyIndex;
            dataIn[4] = (byte)keyValue.length;
            System.arraycopy(keyValue, 0, dataIn, 5, keyValue.length);
            System.arraycopy(checkData, 0, dataIn, 5 + keyValue.length, checkData.length);

            // frameCommand wraps the 21 bytes under class 0x01. transceiveLen then throws if the
            // device's status byte is non-zero, so a normal return means the key was accepted.
            byte[] sendData = frameCommand((byte)0x01, dataIn);
            transceiveLen(port, sendData, commTimeout);
        }
    }

    @Override
    public void writeTIK(byte srcKeyIndex, byte dstKeyIndex, byte[] tikData, byte[] checkValue, ECheckMode checkMode,
                         byte[] checkData) throws PedDevException {
        // Frame: 0xA0, len, 0, source index, 0x10, check length, TIK, check value, checksum. len
        // counts the four fixed payload bytes plus both arrays, so a 16-byte TIK with an 8-byte
        // check value gives len 28 and a 31-byte frame. len is cut to one byte when sent.
        checkEnabled();
        final short len = (short) (tikData.length + checkValue.length + 4);
        byte[] dataIn = new byte[len + 3];
        dataIn[0] = (byte) 0xA0;
        dataIn[1] = (byte) len;
        dataIn[2] = 0;
        dataIn[3] = srcKeyIndex;
        dataIn[4] = 0x10;
        dataIn[5] = (byte) checkValue.length;
        System.arraycopy(tikData, 0, dataIn, 6, tikData.length);
        System.arraycopy(checkValue, 0, dataIn, 6 + tikData.length, checkValue.length);
        dataIn[dataIn.length - 1] = xorChecksum(dataIn, dataIn.length - 1);
        transceiveLrc(port, dataIn, commTimeout);
    }

    /**
     * Performs two exchanges: command 0x96 first, then PIN block command 0x83, whose reply is
     * returned. timeoutMs is also added to the base timeout of the second exchange.
     */
    @Override
    public byte[] getPinBlock(byte keyIndex, String panBlock, byte[] panBlockDataIn, EPinBlockMode blockMode, int timeoutMs)
            throws PedDevException {
        checkEnabled();

        // First exchange: command 0x96 with a 4-byte payload of two zero bytes followed by the
        // timeout.
        byte[] dataIn = new byte[7];
        dataIn[0] = (byte) 0x96;
        dataIn[1] = (byte) 0x04;
        dataIn[2] = 0x00;
        dataIn[3] = 0x00;
        // timeoutMs / 10 goes out as a 16-bit big-endian value. For example, 60000 gives 6000 =
        // 0x1770, sent as bytes 0x17 0x70. Higher bits are dropped.
        dataIn[4] = (byte) (((timeoutMs/10) >>> 8) & 0xff);
        dataIn[5] = (byte) ((timeoutMs/10) & 0xff);
        dataIn[6] = xorChecksum(dataIn, dataIn.length - 1);
        transceiveLrc(port, dataIn, this.commTimeout);

        // Picks the second command's length and default mode. ISO9564_0 needs exactly 16 PAN bytes
        // (cmdLen 0x16, default mode 0x31), and HKEPS needs exactly 6 (cmdLen 0x0C, default mode
        // 0x02). These checks run after the 0x96 exchange has already been sent.
        int curMode = this.exMode;
        int cmdLen;
        if (blockMode == EPinBlockMode.ISO9564_0) {
            cmdLen = 0x16;
            if (panBlockDataIn.length != 0x10) {
                throw new PedDevException(EPedDevException.PED_ERR_EX_A_LEN);
            }
            if (exMode == 0xFFFFFFFF) {
                curMode = 0x31;
            }
        } else if (blockMode == EPinBlockMode.HKEPS) {
            cmdLen = 0x0C;
            if (panBlockDataIn.length != 0x06) {
                throw new PedDevException(EPedDevException.PED_ERR_EX_A_LEN);
            }
            if (exMode == 0xFFFFFFFF) {
                curMode = 0x02;
            }
        } else {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_INVALID_MODE);
        }

        // Layout: 0x83, cmdLen, 0xFF, 0xFF, mode, key index, minimum PIN length, maximum PIN
        // length, PAN data, checksum. For ISO9564_0 that is 8 + 16 + 1 = 25 bytes, matching 3 +
        // 0x16.
        dataIn = new byte[3 + cmdLen];
        dataIn[0] = (byte) 0x83;
        dataIn[1] = (byte) cmdLen;
        dataIn[2] = (byte) 0xFF;
        dataIn[3] = (byte) 0xFF;
        dataIn[4] = (byte) curMode;
        dataIn[5] = keyIndex;
        // panBlock is a comma-separated list of allowed PIN lengths; "4,6,12" sends minimum 4 and
        // maximum 12.
        dataIn[6] = minValue(panBlock);
        dataIn[7] = maxValue(panBlock);

        System.arraycopy(panBlockDataIn, 0, dataIn, 8, panBlockDataIn.length);
        dataIn[dataIn.length - 1] = xorChecksum(dataIn, dataIn.length - 1);
        // The wait is extended by timeoutMs because the reply only arrives after the PIN has been
        // entered. The reply body is the returned PIN block.
        return transceiveLrc(port, dataIn, commTimeout + timeoutMs);
    }

    /**
     * Sends one MAC frame and returns the reply body. Opcode 0x85 serves MODE_00 and MODE_02 and
     * 0x86 serves MODE_01. With exMode unset, the format byte is 3 for MODE_00 and MODE_01 and
     * 0x13 for MODE_02; otherwise it is the low byte of exMode. getMac's MODE_02 path relies on
     * this last rule to switch formats per block.
     */
    private byte[] computeMac( byte keyIndex, byte[] macDataIn, EPedMacMode macMode ) throws PedDevException {
        int cmdOp;
        byte cmdExFormat = (byte)this.exMode;

        if (macMode == EPedMacMode.MODE_00) {
            cmdOp = 0x85;
            if(this.exMode == 0xFFFFFFFF) {
                cmdExFormat = 3;
            }
        } else if (macMode == EPedMacMode.MODE_01) {
            cmdOp = 0x86;
            if(this.exMode == 0xFFFFFFFF) {
                cmdExFormat = 3;
            }
        } else if (macMode == EPedMacMode.MODE_02) {
            cmdOp = 0x85;
            if(this.exMode == 0xFFFFFFFF) {
                cmdExFormat = 0x13;
            }
        } else {
            cmdOp = 0;
        }

        // Layout: opcode, 2 + n, key index with its top bit cleared, format, data, checksum. The
        // length byte must stay within 255, which caps the data at 253 bytes.
        byte[] dataIn = new byte[3 + 2 + macDataIn.length];
        dataIn[0] = (byte) cmdOp;
        dataIn[1] = (byte) (2 + macDataIn.length);
        dataIn[2] = (byte) (keyIndex & 0x7F);
        dataIn[3] = cmdExFormat;
        System.arraycopy(macDataIn, 0, dataIn, 4, macDataIn.length);
        dataIn[dataIn.length - 1] = xorChecksum(dataIn, dataIn.length - 1);
        return transceiveLrc(port, dataIn, commTimeout);
    }

    @Override
    public byte[] getMac(byte keyIndex, byte[] macDataIn, EPedMacMode macMode) throws PedDevException {
        checkEnabled();

        byte[] dataMAC = null;

        // 253 is the most computeMac can carry in one frame, since its length byte also counts the
        // index and format bytes.
        if (macDataIn.length <= 253) {
            AppLog.dald("getMac", "one pack");
            dataMAC = computeMac(keyIndex, macDataIn, macMode);
        } else {
            // 填充数据，数据长度必须为8的倍数
            final int PACK_SIZE = 0xF8;   // 248=0xf8
            // Example: 300 bytes become 304, the last four being zero. When the length is already
            // a multiple of 8, the data is copied as it is, so the chaining below never writes XOR
            // results into the caller's array.
            if ((macDataIn.length % 8) != 0) {
                byte[] realIn = new byte[8 * (macDataIn.length / 8) + 8];
                System.arraycopy(macDataIn, 0, realIn, 0, macDataIn.length);
                macDataIn = realIn;
            } else {
                macDataIn = macDataIn.clone();
            }

            AppLog.dald("getMac", "realDataIn len=" + macDataIn.length);
            // MODE_00: the data goes out in the largest chunk that still fits (248, 120, 64, 32,
            // 16 or 8 bytes). Each chunk's MAC is XORed into the next 8 bytes of the working copy
            // before that chunk is sent, chaining the frames. For 304 bytes the chunks are 248,
            // 32, 16 and 8.
            if (macMode == EPedMacMode.MODE_00) {
                byte[] aMacBlock = null;
                int dataOffset = 0;
                while (dataOffset < macDataIn.length) {
                    AppLog.dald("getMac", "offset=" + dataOffset);
                    if ((( dataOffset + PACK_SIZE) <= macDataIn.length)) {
                        AppLog.dald("getMac", "send 248 bytes");
                        byte[] dtmp = new byte[PACK_SIZE];
                        System.arraycopy(macDataIn, dataOffset, dtmp, 0, dtmp.length);
                        dataOffset += dtmp.length;
                        aMacBlock = computeMac( keyIndex, dtmp, macMode);
                    } else if (((dataOffset + 120) <= macDataIn.length)) {
                        AppLog.dald("getMac", "send 120 bytes");
                        byte[] dtmp = new byte[120];
                        System.arraycopy(macDataIn, dataOffset, dtmp, 0, dtmp.length);
                        dataOffset += dtmp.length;
                        aMacBlock = computeMac( keyIndex, dtmp, macMode);
                    } else if (((dataOffset + 64) <= macDataIn.length)) {
                        AppLog.dald("getMac", "send 64 bytes");
                        byte[] dtmp = new byte[64];
                        System.arraycopy(macDataIn, dataOffset, dtmp, 0, dtmp.length);
                        dataOffset += dtmp.length;
                        aMacBlock = computeMac( keyIndex, dtmp, macMode);
                    } else if (((dataOffset + 32) <= macDataIn.length)) {
                        AppLog.dald("getMac", "send 32 bytes");
                        byte[] dtmp = new byte[32];
                        System.arraycopy(macDataIn, dataOffset, dtmp, 0, dtmp.length);
                        dataOffset += dtmp.length;
                        aMacBlock = computeMac( keyIndex, dtmp, macMode);
                    } else if (((dataOffset + 16) <= macDataIn.length)) {
                        AppLog.dald("getMac", "send 16 bytes");
                        byte[] dtmp = new byte[16];
                        System.arraycopy(macDataIn, dataOffset, dtmp, 0, dtmp.length);
                        dataOffset += dtmp.length;
                        aMacBlock = computeMac( keyIndex, dtmp, macMode);
                    } else if (((dataOffset + 8) <= macDataIn.length)) {
                        AppLog.dald("getMac", "send 8 bytes");
                        byte[] dtmp = new byte[8];
                        System.arraycopy(macDataIn, dataOffset, dtmp, 0, dtmp.length);
                        dataOffset += dtmp.length;
                        aMacBlock = computeMac( keyIndex, dtmp, macMode);
                    }

                    // The MAC of the chunk that ends exactly at the data's end is the final
                    // result.
                    if (dataOffset == macDataIn.length) {
                        AppLog.dald("getMac", "return last DES/3DES result");
                        return aMacBlock; //return mac
                    }

                    // The chaining step: the previous chunk's result replaces the first 8 bytes of
                    // the next chunk. This works only because macDataIn is a private copy at this
                    // point.
                    byte[] data_tmp = new byte[8];
                    System.arraycopy(macDataIn, dataOffset, data_tmp, 0, data_tmp.length);
                    byte[] macTmp = xorBlock(aMacBlock, data_tmp);
                    System.arraycopy(macTmp, 0, macDataIn, dataOffset, macTmp.length);
                }
            } else if (macMode == EPedMacMode.MODE_02) {
                // 数据长度8字节对齐
                int dataOffset = 0;
                byte[] macResult = null;
                // The caller's mode, saved so it can be put back after each block and again after
                // the loop.
                int curExMode = this.exMode;
                while (dataOffset < macDataIn.length) {
                    AppLog.dald("getMac", "offset=" + dataOffset);
                    if ((dataOffset + 8) <= macDataIn.length) {     //发单数据块
                        AppLog.dald("getMac", "send 8 bytes");
                        //取8字节数据块
                        byte[] atmp = new byte[8];
                        System.arraycopy(macDataIn, dataOffset, atmp, 0, atmp.length);
                        dataOffset += atmp.length;

                        // Only the block that reaches the end of the data is sent with format
                        // 0x13, so only its reply is the finished MAC.
                        if (dataOffset == macDataIn.length) {       //发送最后一块明文，得到的就是最后的mac
                            this.exMode = 0x13;
                        } else {
                            this.exMode = 0x01;
                        }

                        try {
                            macResult = computeMac(keyIndex, atmp, macMode);        //如果是最后一块，此返回值就是机器计算的最后的mac结果
                        } finally {
                            // A failed block leaves the caller's mode in place, not its own.
                            this.exMode = curExMode;
                        }
                    }

                    if (dataOffset == macDataIn.length) {
                        AppLog.dald("getMac", "return last 3DES result!!!");
                        break;
                    }

                    //多数据块时，分组处理，上一块加密结果与下一块原文异或，作为下一块数据的密文
                    byte[] data_tmp = new byte[8];
                    System.arraycopy(macDataIn, dataOffset, data_tmp, 0, data_tmp.length);
                    macResult = xorBlock(macResult, data_tmp);       // 异或数据块
                    System.arraycopy(macResult, 0, macDataIn, dataOffset, macResult.length);
                }

                dataMAC = macResult;
                this.exMode = curExMode;
            } else {
                // XOR all 8-byte blocks together, then compute the MAC once
                byte[] dataTmp = new byte[8];
                byte[] xorTmp = new byte[8];
                System.arraycopy(macDataIn, 0, dataTmp, 0, 8);
                System.arraycopy(macDataIn, 8, xorTmp, 0, 8);
                byte[] macResult = xorBlock(dataTmp, xorTmp);
                // Starts at 16 because blocks 0 and 1 were already combined above; 256 bytes fold
                // 32 blocks into one.
                int dataOffset = 16;
                while (dataOffset < macDataIn.length) {
                    AppLog.dald("getMac", "offset=" + dataOffset);
                    byte[] blockTmp = new byte[8];
                    System.arraycopy(macDataIn, dataOffset, blockTmp, 0, 8);
                    dataOffset += 8;
                    AppLog.dald("getMac", "xor...");
                    macResult = xorBlock(macResult, blockTmp);
                }
                return computeMac(keyIndex, macResult, macMode);
            }
        }

        return dataMAC;
    }

    /**
     * Sends one 8-byte block with command 0x87. Layout: 0x87, 10, key index, mode, 8 data bytes,
     * checksum, 13 bytes in all. A reply with an empty body comes back from transceiveLrc as null
     * and is turned into an empty array here.
     */
    private byte[] sendDes8(byte keyIndex, byte[] data, int curExMode) throws PedDevException {
        final int cmdLen = 10;
        byte[] dataIn = new byte[3 + cmdLen];
        dataIn[0] = (byte) 0x87;
        dataIn[1] = (byte) cmdLen;
        dataIn[2] = keyIndex;
        dataIn[3] = (byte) curExMode;
        System.arraycopy(data, 0, dataIn, 4, 8);
        dataIn[dataIn.length - 1] = xorChecksum(dataIn, dataIn.length - 1);
        byte[] ret = transceiveLrc(port, dataIn, commTimeout);
        if (ret == null) {
            ret = new byte[0];
        }
        return ret;
    }

    /**
     * Encrypts or decrypts block by block with no chaining between blocks, one serial exchange per
     * 8 bytes; 24 bytes means three exchanges. Empty data passes the length check and returns an
     * empty array without contacting the device.
     */
    @Override
    public byte[] calcDes(byte keyIndex, byte[] data, EPedDesMode mode) throws PedDevException {
        checkEnabled();

        // check data length
        if ((data.length % 8) != 0) {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_LEN);
        }

        // With exMode unset, mode 0x03 is used to encrypt and 0x83 to decrypt; otherwise the
        // caller's mode is used for both directions.
        int curExMode = this.exMode;
        if (this.exMode == 0xFFFFFFFF) {
            curExMode = mode == EPedDesMode.ENCRYPT? 0x03 : 0x83;
        }

        // 8 bytes per pack
        byte[] atmp = new byte[data.length];
        int dataOffset = 0;
        while (dataOffset < data.length) {
            AppLog.dald("calcDes", "offset=" + dataOffset);
            byte[] dtmp = new byte[8];
            System.arraycopy(data, dataOffset, dtmp, 0, 8);
            byte[] resptmp = sendDes8(keyIndex, dtmp, curExMode);
            System.arraycopy(resptmp, 0, atmp, dataOffset, 8);
            dataOffset += 8;
        }
        return atmp;
    }

    /**
     * DUKPT PIN request. ISO9564_0_INC uses command 0xA1 with 16 PAN bytes, and HKEPS_INC uses
     * 0xA2 with 6 bytes; each is cmdLen - 4, since the payload also holds a zero byte, the key
     * index and the two PIN length bytes.
     */
    @Override
    public DUKPTResult getDUKPTPin(byte keyIndex, String panBlock, byte[] panBlockDataIn, EDUKPTPinMode keyValidLenMode, int timeoutMs)
            throws PedDevException {
        checkEnabled();

        byte curOp;
        int cmdLen;
        if (keyValidLenMode == EDUKPTPinMode.ISO9564_0_INC) {
            curOp = (byte) 0xA1;
            cmdLen = 0x14;
        } else if (keyValidLenMode == EDUKPTPinMode.HKEPS_INC) {
            curOp = (byte) 0xA2;
            cmdLen = 0x0A;
        } else {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_INVALID_MODE);
        }

        // Parsing happens before the length check, so a malformed panBlock throws
        // NumberFormatException rather than a PedDevException.
        byte minLen = minValue(panBlock);
        byte maxLen = maxValue(panBlock);

        if (panBlockDataIn.length != (cmdLen - 4)) {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_LEN);
        }

        // Layout: opcode, cmdLen, 0, key index, minimum length, maximum length, PAN data,
        // checksum.
        byte[] dataIn = new byte[3 + cmdLen];
        dataIn[0] = curOp;
        dataIn[1] = (byte) cmdLen;
        dataIn[2] = 0x00;
        dataIn[3] = keyIndex;
        dataIn[4] = minLen;
        dataIn[5] = maxLen;
        System.arraycopy(panBlockDataIn, 0, dataIn, 6, panBlockDataIn.length);
        dataIn[dataIn.length - 1] = xorChecksum(dataIn, dataIn.length - 1);
        // The wait includes timeoutMs for keying. The reply must be exactly 18 bytes: an 8-byte
        // PIN block followed by a 10-byte KSN, split into the result below.
        byte[] ret = transceiveLrc(port, dataIn, commTimeout + timeoutMs);
        if ((ret == null) || (ret.length != 0x12)) {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_COMM);
        }

        DUKPTResult result = new DUKPTResult();
        byte[] pinBlock = new byte[8];
        byte[] ksn = new byte[10];
        System.arraycopy(ret, 0, pinBlock, 0, 0x08);
        System.arraycopy(ret, 8, ksn, 0, 0x0A);
        result.setResult(pinBlock);
        result.setKsn(ksn);

        return result;
    }

    @Override
    public DUKPTResult getDUPKTMac(byte keyIndex, byte[] macDataIn, EDUKPTMacMode macMode) throws PedDevException {
        checkEnabled();

        // The data length goes out as two big-endian bytes inside the payload; 250 bytes are sent
        // as 0x00 0xFA.
        byte dataLenMsb = (byte) (((macDataIn.length >>> 8) & 0xff));
        byte dataLenLsb = (byte) ((macDataIn.length) & 0xff);

        // The length byte carries cmdLen up to 255, so macDataIn may hold at most 250 bytes.
        int cmdLen = 2 + 1 + 1 + 1 + macDataIn.length;
        if (cmdLen > 0xFF) {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_LEN);
        }
        // MODE_00, MODE_01 and MODE_02 map to format bytes 0, 1 and 2; any other mode is rejected
        // before sending.
        byte cmdExFormat;
        if (macMode == EDUKPTMacMode.MODE_00) {
            cmdExFormat = 0;
        } else if (macMode == EDUKPTMacMode.MODE_01) {
            cmdExFormat = 1;
        } else if (macMode == EDUKPTMacMode.MODE_02) {
            cmdExFormat = 2;
        } else {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_INVALID_MODE);
        }

        // Layout: 0xA3, cmdLen, 0, key index, format, length high byte, length low byte, data,
        // checksum. That is 8 + n bytes for n data bytes.
        byte[] dataIn = new byte[3 + cmdLen];
        dataIn[0] = (byte) 0xA3;
        dataIn[1] = (byte) cmdLen;
        dataIn[2] = 0;
        dataIn[3] = keyIndex;
        dataIn[4] = cmdExFormat;
        dataIn[5] = dataLenMsb;
        dataIn[6] = dataLenLsb;
        System.arraycopy(macDataIn, 0, dataIn, 7, macDataIn.length);
        dataIn[dataIn.length - 1] = xorChecksum(dataIn, dataIn.length - 1);
        byte[] ret = transceiveLrc(port, dataIn, commTimeout);
        // As with the DUKPT PIN, an 18-byte reply is split into an 8-byte MAC and a 10-byte KSN;
        // any other size is reported as a communication error.
        if ((ret == null) || (ret.length != 0x12)) {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_COMM);
        }

        DUKPTResult result = new DUKPTResult();
        byte[] mac = new byte[8];
        byte[] ksn = new byte[10];
        System.arraycopy(ret, 0, mac, 0, 0x08);
        System.arraycopy(ret, 8, ksn, 0, 0x0A);
        result.setResult(mac);
        result.setKsn(ksn);

        return result;
    }

    /**
     * Rejected with PED_ERR_EX_A_NOT_SUPPORT before any module check, as are the other stubs in
     * this class.
     */
    @Override
    public byte[] getKCV(EPedKeyType keyType, byte keyIndex, byte mode, byte[] srcData) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public void writeKeyVar(EPedKeyType srcKeyType, byte srcKeyIndex, byte dstKeyIndex, byte[] keyValue, ECheckMode checkMode, byte[] checkData) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public String getVersion() throws PedDevException {
        // Three-byte frame 0x90, 0, checksum; with an empty payload the checksum equals the
        // opcode. The reply body is decoded with the platform default charset.
        checkEnabled();
        final int cmdLen = 0x00;

        byte[] dataIn = new byte[cmdLen + 3];
        dataIn[0] = (byte) 0x90;
        dataIn[1] = cmdLen;
        dataIn[2] = xorChecksum(dataIn, dataIn.length - 1);
        byte[] ret = transceiveLrc(port, dataIn, commTimeout);
        return new String(ret);
    }

    public boolean erase() throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public void setIntervalTime(int minTime, int maxTime) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    /**
     * Only CLEAR_ALL is accepted. The frame has opcode 0xB7 and a zero length.
     */
    @Override
    public void setFunctionKey(EFuncKeyMode funcKeyMode) throws PedDevException {
        checkEnabled();
        final int cmdLen = 0x00;

        byte lockSet;
        byte[] dataIn = new byte[cmdLen + 3];
        dataIn[0] = (byte) 0xB7;
        dataIn[1] = cmdLen;
        if (funcKeyMode == EFuncKeyMode.CLEAR_ALL) {
            lockSet = 0x00;
        } else {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_INVALID_MODE);
        }

        dataIn[2] = lockSet;
        dataIn[2] = xorChecksum(dataIn, dataIn.length - 1);
        transceiveLrc(port, dataIn, commTimeout);
    }

    @Override
    public void writeRSAKey(byte keyindex, RSAKeyInfo keyInfo) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public RSARecoverInfo RSARecover(byte keyIndex, byte[] dataIn) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public DUKPTResult calcDUKPTDes(byte keyIndex, byte ksnIndex, byte[] inData, byte[] iv, EDUKPTDesMode mode) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public byte[] getDUKPTKsn(byte keyindex) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public void incDUKPTKsn(byte keyIndex) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public byte[] verifyPlainPin(byte displayMode, String amount, byte minLength, int timeoutMillis) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public byte[] verifyCipherPin(byte index, String random, RSAPinKey rsaPinKey, byte minLength, int timeoutMillis) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    /**
     * Does nothing; this device path never reports key presses to a listener.
     */
    @Override
    public void setInputPinListener(IPed.IPedInputPinListener l) {

    }

    @Override
    public void clearScreen() throws PedDevException {
        // Sends opcode 0x88 with no payload and ignores the reply body; errors still surface as
        // exceptions from transceiveLrc.
        checkEnabled();
        final int cmdLen = 0;
        byte[] dataIn = new byte[cmdLen + 3];

        dataIn[0] = (byte) 0x88;
        dataIn[1] = cmdLen;
        dataIn[2] = xorChecksum(dataIn, dataIn.length - 1);
        transceiveLrc(port, dataIn, commTimeout);
    }

    /**
     * Does nothing on this device.
     */
    @Override
    public void showInputBox(boolean isPwd, String pattern) {
    }

    /**
     * Read by writeKey, the 0x83 command in getPinBlock, computeMac and the 8-byte calcDes.
     * Setting 0xFFFFFFFF brings back each command's default. A value writeKey does not recognise
     * makes it fail with PED_ERR_EX_A_INVALID_MODE.
     */
    @Override
    public void setExMode(int exMode) {
        this.exMode = exMode;
    }

    @Override
    public String getSN() throws PedDevException {
        // Same zero-payload frame as getVersion, but with opcode 0xB0; the reply body is the
        // serial number as text.
        checkEnabled();
        final int cmdLen = 0x00;
        byte[] dataIn = new byte[cmdLen + 3];

        dataIn[0] = (byte) 0xB0;
        dataIn[1] = cmdLen;
        dataIn[2] = xorChecksum(dataIn, dataIn.length - 1);

        byte[] ret = transceiveLrc(port, dataIn, commTimeout);
        return new String(ret);
    }

    /**
     * Sends class 0x02 with the 2-byte attribute 0x01 0x00; keyIndex does not appear in the frame.
     * The reply must be exactly 96 bytes: the first 32 are the private key and the next 64 the
     * public key.
     */
    @Override
    public SM2KeyPair genSM2KeyPair(int keyIndex) throws PedDevException {
        checkEnabled();
        byte[] privKey = null;
        byte[] pubKey = null;

        // Size = Attribute(2 bytes) + data
        byte[] attribute = new byte[0 + 2];
        attribute[0] = (byte)0x01;
        attribute[1] = (byte)0x00;

        byte[] dataIn = new byte[attribute.length];
        System.arraycopy(attribute, 0, dataIn, 0, attribute.length);
        byte[] sendData = frameCommand((byte) 0x02, dataIn);
        byte[] respData = transceiveLen(port, sendData, commTimeout);
        if ((respData == null) || (respData.length != 32+64)) {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_COMM);
        }

        privKey = new byte[32];
        pubKey = new byte[64];
        System.arraycopy(respData, 0, privKey, 0, 32);
        System.arraycopy(respData, 32, pubKey, 0, 64);

        SM2KeyPair result = new SM2KeyPair();
        result.setPvtKey(privKey);
        result.setPubKey(pubKey);

        return result;
    }

    @Override
    public void writeSM2CipherKey(EPedKeyType srcKeyType, byte srcKeyIdx, EPedKeyType dstKeyType,
                                  byte dstKeyidx, byte[] keyValue) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public void writeSM2Key(byte keyIndex, EPedKeyType keyType, byte[] dataIn) throws PedDevException {
        // Only the two SM2 key types are allowed, checked before the null check.
        checkEnabled();
        if ((keyType != EPedKeyType.SM2_PVT_KEY) && (keyType != EPedKeyType.SM2_PUB_KEY)) {
            throw new PedDevException(EPedDevException.DEVICES_ERR_INVALID_ARGUMENT);
        }

        if (dataIn == null) {
            throw new PedDevException(EPedDevException.DEVICES_ERR_INVALID_ARGUMENT);
        }

        byte[] attributes = new byte[0];
        int u32ExFormat, u32Type;
        // A private key is sent as type 0 with format 256 and a public key as type 1 with format
        // 512. Only the high byte of the format goes on the wire, giving 0x01 or 0x02 followed by
        // a zero byte.
        if (keyType == EPedKeyType.SM2_PVT_KEY) {
            u32ExFormat = 256;
            u32Type = 0;
        } else {
            u32ExFormat = 512;
            u32Type = 1;
        }

        // Size = Exformat flag(1 byte) + Key index(1 byte) + u32ExFormat(2 bytes) + data + attribute
        byte[] mngData = new byte[1 + 1 + 2 + dataIn.length + attributes.length];
        mngData[0] = (byte)u32Type;
        mngData[1] = keyIndex;
        mngData[2] = (byte) (((u32ExFormat >>> 8) & 0xff));
        mngData[3] = (byte) 0;
        System.arraycopy(dataIn, 0, mngData, 4, dataIn.length);
        System.arraycopy(attributes, 0, mngData, 4 + dataIn.length, attributes.length);

        byte[] sendData = frameCommand((byte) 0x03, mngData);
        transceiveLen(port, sendData, commTimeout);
    }

    @Override
    public byte[] SM2Sign(byte keyIndex, byte exFormat, byte[] id, byte[] dataIn) throws PedDevException {
        // id and data are each sent after a big-endian 16-bit length. A 16-byte id with 32 bytes
        // of data gives a payload of 4 + 2 + 16 + 2 + 32 = 56 bytes.
        checkEnabled();
        if ((dataIn == null) || (id == null)) {
            throw new PedDevException(EPedDevException.DEVICES_ERR_INVALID_ARGUMENT);
        }

        // Size = Key index(1 byte) + Exformat(1 byte) + 0x01(1 byte) + 0x00(1 byte) + SM2 id size(2 bytes) +
        // SM2 id + data application size(2 bytes) + data application + attribute
        byte[] attributes = new byte[0];
        byte[] mngData = new byte[1 + 1 + 1 + 1 + 2 + id.length + 2 + dataIn.length + attributes.length];
        mngData[0] = keyIndex;
        mngData[1] = exFormat;
        mngData[2] = (byte)1;
        mngData[3] = 0;

        mngData[4] =  (byte) (((id.length >>> 8) & 0xff));
        mngData[5] =  (byte) ((id.length) & 0xff);
        System.arraycopy(id, 0, mngData, 6, id.length);

        mngData[6 + id.length] = (byte) (((dataIn.length >>> 8) & 0xff));
        mngData[6 + id.length + 1] = (byte) (dataIn.length & 0xff);
        System.arraycopy(dataIn, 0, mngData, 6 + id.length + 1 + 1, dataIn.length);
        System.arraycopy(attributes, 0, mngData,
                6 + id.length + 1 + 1 + dataIn.length,
                attributes.length);

        // Class 0x07. An empty reply body counts as a communication error, so the signature
        // returned always has at least one byte.
        byte[] sendData = frameCommand((byte) 0x07, mngData);
        byte[] respData = transceiveLen(port, sendData, commTimeout);
        if ((respData == null) || (respData.length <= 0)) {
            throw new PedDevException(EPedDevException.PED_ERR_EX_A_COMM);
        }

        return respData;
    }

    @Override
    public void SM2Verify(byte keyIndex, byte[] id, byte[] dataIn, byte[] signature)
            throws PedDevException {
        // Same layout as SM2Sign, minus the format byte, with the signature appended after the
        // data and no length prefix of its own. A failed check surfaces only as the non-zero
        // status exception from transceiveLen, since no result is returned.
        checkEnabled();
        if ((dataIn == null) || (id == null) || (signature == null)) {
            throw new PedDevException(EPedDevException.DEVICES_ERR_INVALID_ARGUMENT);
        }

        // Size = Key index(1 byte) + 0x02(1 byte) + 0x00(1 byte) + SM2 id size(2 bytes) + SM2 id +
        // data application size(2 bytes) + data application + signature + attribute
        byte[] attributes = new byte[0];
        byte[] mngData = new byte[1 + 1 + 1 + 2 + id.length + 2 + dataIn.length + signature.length + attributes.length];
        mngData[0] = keyIndex;
        mngData[1] = 2;
        mngData[2] = 0;
        mngData[3] =  (byte) (((id.length >>> 8) & 0xff));
        mngData[4] =  (byte) ((id.length) & 0xff);
        System.arraycopy(id, 0, mngData, 5, id.length);

        mngData[5 + id.length] = (byte) (((dataIn.length >>> 8) & 0xff));
        mngData[5 + id.length + 1] = (byte) (dataIn.length & 0xff);
        System.arraycopy(dataIn, 0, mngData, 5 + id.length + 1 + 1, dataIn.length);
        System.arraycopy(signature, 0, mngData, 5 + id.length + 1 + 1 + dataIn.length, signature.length);
        System.arraycopy(attributes, 0, mngData,
                5 + id.length + 1 + 1 + dataIn.length + signature.length,
                attributes.length);

        byte[] sendData = frameCommand((byte) 0x08, mngData);
        transceiveLen(port, sendData, commTimeout);
    }

    @Override
    public byte[] SM3(byte[] dataIn, byte macAlgorithm) throws PedDevException {
        // Payload is the algorithm byte, a 16-bit big-endian message length, then the message,
        // under class 0x0A; the reply body is returned as the digest.
        checkEnabled();
        if (dataIn == null) {
            throw new PedDevException(EPedDevException.DEVICES_ERR_INVALID_ARGUMENT);
        }

        // Size = Algorithm flag(1 byte)+ message size(2 bytes) + message + attribute
        byte[] attributes = new byte[0];
        byte[] mngData = new byte[1 + 2 + dataIn.length + attributes.length];
        mngData[0] = macAlgorithm;
        mngData[1] =  (byte) (((dataIn.length >>> 8) & 0xff));
        mngData[2] = (byte) ((dataIn.length) & 0xff);
        System.arraycopy(dataIn, 0, mngData, 3, dataIn.length);
        System.arraycopy(attributes, 0, mngData,
                3 + dataIn.length, attributes.length);

        byte[] sendData = frameCommand((byte) 0x0A, mngData);
        return transceiveLen(port, sendData, commTimeout);
    }

    @Override
    public byte[] getMacSM(byte keyIndex, byte[] dataIn, byte[] keyBlock, byte macAlgorithm) throws PedDevException {
        // The key block is preceded by its 16-bit length, but the message is not, so the device
        // must take the message as everything after the key block. Sent under class 0x05.
        checkEnabled();
        if ((dataIn == null) || (keyBlock ==  null)) {
            throw new PedDevException(EPedDevException.DEVICES_ERR_INVALID_ARGUMENT);
        }

        // Size = Key index(1 byte) + 0x10(1 byte) + Mac Algorithm(1 byte) +
        // Mac key block size(2 bytes) + Mac key block + message + attribute
        byte[] attributes = new byte[0];
        byte[] mngData = new byte[1 + 1 + 1 + 2 + keyBlock.length + dataIn.length + attributes.length];
        mngData[0] = keyIndex;
        mngData[1] = 0x10;
        mngData[2] =  macAlgorithm;

        mngData[3] =  (byte) (((keyBlock.length >>> 8) & 0xff));
        mngData[4] =  (byte) ((keyBlock.length) & 0xff);
        System.arraycopy(keyBlock, 0, mngData, 5, keyBlock.length);
        System.arraycopy(dataIn, 0, mngData, 5 + keyBlock.length, dataIn.length);
        System.arraycopy(attributes, 0, mngData,
                5 + keyBlock.length + dataIn.length, attributes.length);

        byte[] sendData = frameCommand((byte) 0x05, mngData);
        return transceiveLen(port, sendData, commTimeout);
    }

    @Override
    public byte[] getPinBlockSM4(byte keyIndex, String panBlock, byte[] pin,
                                 EPinBlockMode pinBlockAlgorithm, int timeout) throws PedDevException {
        // Payload: key index, key type 0x10, 0, 1, minimum and maximum PIN lengths from panBlock,
        // a one-byte pin length, then the pin bytes, under class 0x04. The wait is the base
        // timeout only.
        checkEnabled();
        byte minLen = minValue(panBlock);
        byte maxLen = maxValue(panBlock);

        // Size = key index + key type + 0x00 + 0x01 + min pin + max pin + pin size + pin + attributes
        byte[] attributes = new byte[0];
        byte keyType = 0x10;
        byte[] mngData = new byte[1 + 1 + 1 + 1 + 1 + 1 + 1 + pin.length + attributes.length];
        mngData[0] = keyIndex;
        mngData[1] = keyType;
        mngData[2] = 0;
        mngData[3] = 1;
        mngData[4] = minLen;
        mngData[5] = maxLen;
        mngData[6] = (byte)pin.length;
        System.arraycopy(pin, 0, mngData, 7, pin.length);
        System.arraycopy(attributes, 0, mngData,
                7 + pin.length, attributes.length);

        byte[] sendData = frameCommand((byte) 0x04, mngData);
        return transceiveLen(port, sendData, commTimeout);
    }

    @Override
    public byte[] SM2Recover(byte keyIndex, byte[] dataIn, ECryptOperate cryptOperation) throws PedDevException {
        // DECRYPT sends format high byte 0x01 and operation 0; every other operation sends 0x02
        // and 1. The data follows a 16-bit length, under class 0x09.
        checkEnabled();
        // Size = Key index + Exformat(1 byte) + 0x00 + Exformat operation + Da size(2 bytes) + Da + attribute
        byte[] attributes = new byte[0];
        int u32ExFormat, u32Type;
        if (cryptOperation == ECryptOperate.DECRYPT) {
            u32ExFormat = 256;
            u32Type = 0;
        } else {
            u32ExFormat = 512;
            u32Type = 1;
        }
        byte[] intData = new byte[1 + 1 + 1 + 1 + 2 + dataIn.length + attributes.length];
        intData[0] = keyIndex;
        intData[1] = (byte) (((u32ExFormat >>> 8) & 0xff));
        intData[2] = (byte) 0;
        intData[3] = (byte) u32Type;

        intData[4] =  (byte) (((dataIn.length >>> 8) & 0xff));
        intData[5] =  (byte) (dataIn.length & 0xff);
        System.arraycopy(dataIn, 0, intData, 6, dataIn.length);
        System.arraycopy(attributes, 0, intData,
                6 + dataIn.length, attributes.length);

        byte[] sendData = frameCommand((byte) 0x09, intData);
        return transceiveLen(port, sendData, commTimeout);
    }

    @Override
    public byte[] SM4(byte keyIndex, byte[] iv, byte[] dataIn, ECryptOperate cryptOperation, ECryptOpt cryptMode) throws PedDevException {
        // Only CBC and ECB are accepted. ECB must be given a null iv and uses operation 0 to
        // decrypt and 1 to encrypt. CBC must be given an iv and uses 2 and 3.
        checkEnabled();
        if ((cryptMode != ECryptOpt.CBC) && (cryptMode != ECryptOpt.ECB)) {
            throw new PedDevException(EPedDevException.DEVICES_ERR_INVALID_ARGUMENT);
        }

        byte[] attributes = new byte[0];
        int cryptOpMode;
        byte[] intData;
        if (cryptMode == ECryptOpt.ECB) {
            if (cryptOperation == ECryptOperate.DECRYPT) {
                cryptOpMode = 0;
            } else {
                cryptOpMode = 1;
            }
            if (iv != null) {
                throw new PedDevException(EPedDevException.DEVICES_ERR_INVALID_ARGUMENT);
            }

            // Size = Key index + Algorithm + Exformat operation + SM4 size(2 bytes) + SM4 + attributes
            iv = new byte[0];
            intData = new byte[1 + 1 + 1 + 2 + dataIn.length + iv.length + attributes.length];
        } else {
            if (iv == null) {
                throw new PedDevException(EPedDevException.DEVICES_ERR_INVALID_ARGUMENT);
            }
            if (cryptOperation == ECryptOperate.DECRYPT) {
                cryptOpMode = 2;
            } else {
                cryptOpMode = 3;
            }

            // Size = Key index + Algorithm + Exformat operation + SM4 size(2 bytes) + SM4 + initial vector + attributes
            intData = new byte[1 + 1 + 1 + 2 + dataIn.length + iv.length + attributes.length];
        }
        // Layout: key index, 0x10, operation, 16-bit data length, data, iv (CBC only). Sent under
        // class 0x06.
        intData[0] = keyIndex;
        intData[1] = 0x10;
        intData[2] = (byte) cryptOpMode;
        intData[3] =  (byte) (((dataIn.length >>> 8) & 0xff));
        intData[4] =  (byte) (dataIn.length & 0xff);
        System.arraycopy(dataIn, 0, intData, 5, dataIn.length);
        System.arraycopy(iv, 0, intData, 5 + dataIn.length, iv.length);
        System.arraycopy(attributes, 0, intData,
                5 + dataIn.length + iv.length, attributes.length);

        byte[] sendData = frameCommand((byte) 0x06, intData);
        return transceiveLen(port, sendData, commTimeout);
    }

    @Override
    public void cancelInput() throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public void setAmount(String amount) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public void setKeyboardLayoutLandscape(boolean isLandscape) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public String inputStr(byte mode1, byte mode2, byte mode3, int unit) throws PedDevException {
        checkEnabled();
        // The payload order is mode2, mode3, mode1, not the parameter order. unit does not appear
        // in the frame.
        final int cmdLen = 0x03;

        byte[] dataIn = new byte[cmdLen + 3];
        dataIn[0] = (byte) 0x8C;
        dataIn[1] = (byte) cmdLen;
        dataIn[2] = mode2;
        dataIn[3] = mode3;
        dataIn[4] = mode1;
        dataIn[dataIn.length - 1] = xorChecksum(dataIn, dataIn.length - 1);

        // Ten extra seconds on top of the base timeout give time for the entry on the pad.
        byte[] ret = transceiveLrc(port, dataIn, commTimeout + 10000);
        // Input confirmed empty comes back as an empty body, which transceiveLrc returns as null.
        return ret == null ? "" : new String(ret);
    }

    @Override
    public void showStr(byte mode1, byte mode2, String text) throws PedDevException {
        // Layout: 0x8A, 2 + text length, mode1, mode2, text bytes, checksum. The length byte holds
        // values up to 255 only.
        checkEnabled();
        final int cmdLen = 2 + text.length();
        byte[] dataIn = new byte[cmdLen + 3];

        dataIn[0] = (byte) 0x8A;
        dataIn[1] = (byte) cmdLen;
        dataIn[2] = mode1;
        dataIn[3] = mode2;
        System.arraycopy(text.getBytes(), 0, dataIn, 4, text.length());
        dataIn[dataIn.length - 1] = xorChecksum(dataIn, dataIn.length - 1);

        transceiveLrc(port, dataIn, commTimeout);
    }

    /**
     * desType 0 and 1 select ECB decrypt and encrypt; 2 and 3 select CBC decrypt and encrypt.
     * A null iv means eight zero bytes. Any other desType,
     * or any failure, returns null instead of throwing.
     */
    @Override
    public byte[] calcDes(byte keyIndex, byte[] iv, byte[] input, byte desType) throws PedDevException {
        // The default iv matters only for the two CBC types.
        if (iv == null) {
            iv = new byte[8];
        }

        byte[] result = null;
        try {
            if (desType == 0) {
                result = calcDes(keyIndex, input, EPedDesMode.DECRYPT);
            } else if (desType == 1) {
                result = calcDes(keyIndex, input, EPedDesMode.ENCRYPT);
            } else if (desType == 2) {
                result = cbcDecrypt(keyIndex, iv, input);
            } else if (desType == 3) {
                result = cbcEncrypt(keyIndex, iv, input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * CBC chaining done on the host: each plaintext block is combined with the previous ciphertext
     * (the iv for the first block) through Utils.xor over 8 bytes, then encrypted by one
     * single-block calcDes exchange. With blocks P1 and P2, C1 = E(P1 xor iv) and C2 = E(P2 xor
     * C1). A device error makes the whole result null.
     */
    private byte[] cbcEncrypt(byte keyIndex, byte[] iv, byte[] input) throws Exception {
        if ((input == null) || (input.length % 8 != 0)) {
            throw new Exception("data length error");
        }
        byte[] inputInit = null;
        byte[] encrypted = null;
        encrypted = new byte[input.length];

        inputInit = iv;
        try {
            int curIndex = 0;
            while (curIndex < input.length) {
                byte[] inputTmp = new byte[8];
                System.arraycopy(input, curIndex, inputTmp, 0, 8);
                byte[] des = calcDes(keyIndex, Utils.xor(inputTmp, inputInit, 8), EPedDesMode.ENCRYPT);
                System.arraycopy(des, 0, encrypted, curIndex, 8);
                // The ciphertext just produced becomes the chaining value for the next block.
                inputInit = des;
                curIndex += 8;
            }
        } catch (PedDevException e) {
            e.printStackTrace();
            encrypted = null;
        }
        return encrypted;
    }

    /**
     * Reverse of cbcEncrypt: each ciphertext block is decrypted on the device and then combined
     * with the previous ciphertext block, or the iv first, so P2 = D(C2) xor C1. A device error
     * returns null.
     */
    private byte[] cbcDecrypt(byte keyIndex, byte[] iv, byte[] input) throws Exception {
        if ((input == null) || (input.length % 8 != 0)) {
            throw new Exception("data length error");
        }

        byte[] inputInit = null;
        byte[] decrypted = null;
        decrypted = new byte[input.length];

        inputInit = iv;
        try {
            int curIndex = 0;
            while (curIndex < input.length) {
                byte[] inputTmp = new byte[8];
                System.arraycopy(input, curIndex, inputTmp, 0, 8);
                byte[] des = calcDes(keyIndex, inputTmp, EPedDesMode.DECRYPT);
                System.arraycopy(Utils.xor(des, inputInit, 8), 0, decrypted, curIndex, 8);
                // Chains on the ciphertext input, not on the decrypted output; swapping these
                // would break every block after the first.
                inputInit = inputTmp;
                curIndex += 8;
            }
        } catch (PedDevException e) {
            e.printStackTrace();
            decrypted = null;
        }
        return decrypted;
    }


// --------------------- Private method -------------------------------------------------------------------------

    private static byte xorChecksum(byte[] src, int len) {
        // XOR of the first len bytes, 0 when len is 0. For the bytes 0x90 and 0x00 it yields 0x90.
        // It is used both to close outgoing frames and to check replies.
        byte LRC = 0x00;
        for (int i = 0; i < len; i++) {
            LRC ^= src[i];
        }
        return LRC;
    }

    /**
     * Hex text used only for logging; the bytes 0x1A and 0x05 become "1A05".
     */
    private static String bcdToStr(byte[] data){
        final char HEX[] = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        StringBuilder sb = new StringBuilder(data.length << 1);
        for (int i=0; i<data.length; i++){
            sb.append(HEX[(data[i] & 0xf0) >>> 4]);
            sb.append(HEX[(data[i] & 0x0f)]);
        }
        return sb.toString();
    }

    /**
     * Handles one old-format exchange. It obtains a UART channel on the given port, applies the
     * same timeout to connect, send and receive, sends the frame, and reads a 2-byte header
     * (opcode and length), the body, and a checksum byte. The checksum must equal the XOR of
     * header and body. The channel is disconnected in finally on every path, and CommException is
     * rethrown as PED_ERR_COMM.
     */
    private byte[] transceiveLrc(EUartPort port, byte[] sendData, int timeout) throws PedDevException {
        byte[] dataOut = null;

        IComm comm = null;
        UartParam uartParam = new UartParam();
        uartParam.setPort(port);
        // Both transceivers use the same line settings string, so the pad must be configured to
        // match.
        uartParam.setAttr("9600,8,e,1");
        comm = DalCommManager.getInstance(context).getUartComm(uartParam);

        try {
            comm.setConnectTimeout(timeout);
            comm.setRecvTimeout(timeout);
            comm.setSendTimeout(timeout);
            comm.connect();

            AppLog.dald("sendRecv", "#send data = " + bcdToStr(sendData));
            comm.send(sendData);

            byte[] dataTmp = comm.recv(2);
            if ((dataTmp == null) || (dataTmp.length < 2)) {
                throw new PedDevException(EPedDevException.PED_ERR_COMM);
            }
            byte xorTmp = 0x00;
            xorTmp ^= xorChecksum(dataTmp, dataTmp.length);
            AppLog.dald("sendRecv", "header= " + bcdToStr(dataTmp));
            // Taken from the second header byte as a signed byte.
            int respLen = dataTmp[1];

            byte[] respData = comm.recv(respLen);
            if ((respData == null) || (respData.length != respLen)) {
                throw new PedDevException(EPedDevException.PED_ERR_COMM);
            }
            xorTmp ^= xorChecksum(respData, respData.length);
            AppLog.dald("sendRecv", "body= " + bcdToStr(respData));

            byte[] xorData = comm.recv(1);
            if ((xorData == null) || xorData.length != 1) {
                throw new PedDevException(EPedDevException.PED_ERR_COMM);
            }
            if (xorTmp != xorData[0]) {
                throw new PedDevException(EPedDevException.PED_ERR_EX_A_LRC);
            }

            // 检查是否返回错误
            if (dataTmp[0] != sendData[0]) {
                if ((respData != null) && (respData.length > 0)) {
                    throw new PedDevException(DevErrorMapper.toPedException(respData[0]));
                } else {
                    AppLog.dald("sendRecv", "no error code");
                    throw new PedDevException(EPedDevException.PED_ERR_COMM);
                }
            }

            // A zero-length body returns null rather than an empty array, which callers such as
            // sendDes8 and inputStr handle separately.
            if (dataTmp[1] != 0) {
                dataOut = new byte[respLen];
                System.arraycopy(respData, 0, dataOut, 0, dataTmp[1]);
            }
        } catch (CommException e1) {
            e1.printStackTrace();
            throw new PedDevException(EPedDevException.PED_ERR_COMM);
        } finally {
            try {
                comm.disconnect();
            } catch (CommException e) {
                e.printStackTrace();
            }
        }

        return dataOut;
    }

    /**
     * Handles one new-format exchange, framed by frameCommand on the way out. The reply is a
     * 3-byte header (lead byte and 16-bit length), a body of at least 2 bytes (echoed class,
     * status), and a checksum over header and body. Connection handling and error mapping match
     * transceiveLrc.
     */
    private byte[] transceiveLen(EUartPort port, byte[] sendData, int timeout) throws PedDevException{
        byte[] dataOut = null;

        IComm comm = null;
        UartParam uartParam = new UartParam();
        uartParam.setPort(port);
        uartParam.setAttr("9600,8,e,1");
        comm = DalCommManager.getInstance(context).getUartComm(uartParam);

        try {
            comm.setConnectTimeout(timeout);
            comm.setRecvTimeout(timeout);
            comm.setSendTimeout(timeout);
            comm.connect();

            AppLog.dald("sendRecv", "send data = " + bcdToStr(sendData));
            comm.send(sendData);
            byte[] dataTmp = comm.recv(3);
            if ((dataTmp == null) || (dataTmp.length < 3)) {
                throw new PedDevException(EPedDevException.PED_ERR_COMM);
            }

            AppLog.dald("sendRecv", "header= " + bcdToStr(dataTmp));
            byte xorTmp = 0x00;
            xorTmp ^= xorChecksum(dataTmp, dataTmp.length);
            // The 16-bit length is cast to short, so values of 0x8000 and above turn negative and
            // fail the minimum-length check below.
            int lenTmp = (short)(((dataTmp[1] << 8) & 0xff00) | (dataTmp[2] & 0xff));
            if (lenTmp < 2) {
                AppLog.dale("sendRecv", "data len must be >=2");
                throw new PedDevException(EPedDevException.PED_ERR_COMM);
            }
            byte[] headerData = dataTmp;
            dataTmp = comm.recv(lenTmp);
            if ((dataTmp == null) || (dataTmp.length != lenTmp)) {
                throw new PedDevException(EPedDevException.PED_ERR_COMM);
            }
            xorTmp ^= xorChecksum(dataTmp, dataTmp.length);

            AppLog.dald("sendRecv", "body= " + bcdToStr(dataTmp));
            byte[] xorData = comm.recv(1);
            if ((xorData == null) || xorData.length != 1) {
                throw new PedDevException(EPedDevException.PED_ERR_COMM);
            }
            if (xorTmp != xorData[0]) {
                throw new PedDevException(EPedDevException.PED_ERR_EX_A_LRC);
            }

            // 检查返回数据包格式是否有效
            if ((headerData[0] != sendData[0]) || (dataTmp[0] != sendData[3])) {
                throw new PedDevException(EPedDevException.PED_ERR_EX_A_COMM);
            }
            // A non-zero status byte is mapped to a device error through DevErrorMapper.
            if (dataTmp[1] != 0) {
                throw new PedDevException(DevErrorMapper.toPedException(dataTmp[1]));
            }
            // The payload after class and status is returned. A body of exactly 2 bytes yields
            // null.
            if (dataTmp.length > 2) {
                dataOut = new byte[lenTmp - 2];
                System.arraycopy(dataTmp, 2, dataOut, 0, lenTmp - 2);
            }
        } catch (CommException e1) {
            e1.printStackTrace();
            throw new PedDevException(EPedDevException.PED_ERR_COMM);
        } finally {
            try {
                comm.disconnect();
            } catch (CommException e) {
                e.printStackTrace();
            }
        }
        return dataOut;
    }

    /**
     * Frames a new-format command: 0xF3, a 16-bit big-endian length, the class, 0, the data, and
     * the checksum. The length counts the class byte, the zero byte and the data, so 21 data bytes
     * give length 23 (0x00 0x17) and a 27-byte frame.
     */
    private static byte[] frameCommand(byte cla, byte[]mngData) {
        //  0xF3(1 byte) + length(2 bytes) + CLA(1 byte) + 0x00(1 byte) + Command Data(n bytes) + LRC(1 byte)
        final int pedValidLen = mngData.length + 5;
        final int pedTotalLen = pedValidLen + 1;
        byte[] bstrPackage = new byte[pedTotalLen];
        bstrPackage[0] = (byte) 0xF3;
        bstrPackage[1] = (byte) (((pedValidLen - 3 ) >>> 8) & 0xff);
        bstrPackage[2] = (byte) (((pedValidLen - 3 )) & 0xff);
        bstrPackage[3] = cla;
        bstrPackage[4] = 0;

        System.arraycopy(mngData, 0, bstrPackage, 5, mngData.length);
        byte lrc = xorChecksum(bstrPackage, bstrPackage.length - 1);

        bstrPackage[bstrPackage.length - 1] = lrc;
        return bstrPackage;
    }

    /**
     * Smallest number in a comma-separated list, cast to byte, so "0,4,6" gives 0 and values above
     * 127 wrap negative. A non-numeric entry throws NumberFormatException.
     */
    private static byte minValue(String panBlock) {
        String[] str = panBlock.split("\\,");
        int tmp = Integer.MAX_VALUE;
        for (int i = 0; i < str.length; i++) {
            if (Integer.parseInt(str[i]) < tmp) {
                tmp = Integer.parseInt(str[i]);
            }
        }
        return (byte)tmp;
    }

    /**
     * Largest number in the same comma-separated list, with the same byte cast; "0,4,6" gives 6.
     */
    private static byte maxValue(String panBlock) {
        String[] str = panBlock.split("\\,");
        int tmp = Integer.MIN_VALUE;
        for (int i = 0; i < str.length; i++) {
            if (Integer.parseInt(str[i]) > tmp) {
                tmp = Integer.parseInt(str[i]);
            }
        }
        return (byte)tmp;
    }

    /**
     * XORs the first 8 bytes of two blocks.
     * @return the 8-byte result, or an empty array when either block is null or shorter than 8 bytes
     */
    private static byte[] xorBlock(final byte[] dataSrc, final byte[] dataDes) {
        if ((dataSrc == null) || (dataDes == null)) {
            AppLog.gle(TAG, "xor a or b is null! a: " + dataSrc
                    + ", b: " + dataDes);
            return new byte[0];
        }
        if (8 > dataSrc.length || 8 > dataDes.length) {
            AppLog.gle(TAG, "xor len: " + 8
                    + " out of range! a length: " + dataSrc.length
                    + ", b length: " + dataDes.length);
            return new byte[0];
        }

        byte[] result = new byte[8];
        for (int i = 0; i < 8; ++i) {
            result[i] = (byte) (dataSrc[i] ^ dataDes[i]);
        }
        return result;
    }

    /**
     * Not available over this link; it throws without checking the module state.
     */
    @Override
    public byte[] idKeyCalc(byte keyIndex, byte[] inData, byte[] inData2, EIdKeycCalcMode mode) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public void writeAesKey(EPedKeyType srcKeyType, byte srcKeyidx, byte dstKeyIdx, byte[] keyValue,
                            EAesCheckMode checkMode, byte[] checkValue) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public byte[] calcAes(byte keyIndex, byte[] srcData, byte[] iv, ECryptOperate dataOperate, ECryptOpt cryptOpt) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public void setKeyboardRandom(boolean isRandom) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public void genRSAKey(byte keyindex, byte mode, short bitLen, byte expFormat) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    /**
     * A null port is ignored and the previous port stays in use for later exchanges.
     */
    @Override
    public void setPort(EUartPort port) {
        if (port != null) {
            this.port = port;
        }
    }

    /**
     * This overload is unsupported; PIN blocks are only available through the EPinBlockMode
     * variant.
     */
    @Override
    public byte[] getPinBlock(byte keyIndex, String panBlock, byte[] pinLimit, byte pinBlockMode, int timeoutMs) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }

    @Override
    public RSAKeyInfo readRSAKey(byte keyindex) throws PedDevException {
        throw new PedDevException(EPedDevException.PED_ERR_EX_A_NOT_SUPPORT);
    }
}

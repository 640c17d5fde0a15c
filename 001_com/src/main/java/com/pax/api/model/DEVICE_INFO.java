package com.pax.api.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * What the terminal has: platform and model, one flag per module (nonzero = present), the
 * printer's page width and the serial/pinpad/USB port numbers.
 *
 * The device fills the image made by serialToBuffer; its layout is platformId and deviceType as
 * NUL-padded ASCII of 32 bytes each, then every numeric field as a little-endian int of 4 bytes,
 * in the order of the fields below (port arrays as PORTS_MAX ints each). isFWSupport is not part
 * of the image: it tells whether the image was filled at all.
 */
public class DEVICE_INFO {

    private static final int TEXT_SIZE = 32;

    /**
     * Room for port numbers in each of RS232Ports and pinpadPorts.
     */
    private static final int PORTS_MAX = 8;

    public String platformId = "";
    public String deviceType = "";

    /**
     * 1 when the other fields come from the firmware.
     */
    public int isFWSupport;

    public int isBtSupport;
    public int isCashBoxSupport;
    public int isCustomerScreenSupport;
    public int isEthernetSupport;
    public int isFingerprintSupport;
    public int isGSensorSupport;
    public int isHDMISupport;
    public int isIccReaderSupport;
    public int isIdCardReaderSupport;
    public int isKeyBoardSupport;
    public int isMagReaderSupport;
    public int isModemSupport;
    public int isPCISecSupport;
    public int isPiccSupport;
    public int isPortSupport;
    public int isPrinterSupport;
    public int isPrinterUtf8FontSupport;
    public int isSMSupport;

    /**
     * Nonzero when the contact card slot and the magnetic stripe reader share one slot.
     */
    public byte magReaderCombined;

    /**
     * Printable dots per line; 0 when unknown.
     */
    public short printerMaxPageWidth;

    public int RS232PortsNum;
    public int[] RS232Ports = new int[PORTS_MAX];
    public int pinpadPortsNum;
    public int[] pinpadPorts = new int[PORTS_MAX];
    public int usbHostPort;
    public int usbDevPort;

    public DEVICE_INFO() {
    }

    public byte[] serialToBuffer() {
        ByteBuffer out = ByteBuffer.allocate(2 * TEXT_SIZE + 4 * (24 + 2 * PORTS_MAX))
                .order(ByteOrder.LITTLE_ENDIAN);
        putText(out, platformId);
        putText(out, deviceType);
        for (int value : new int[] { isBtSupport, isCashBoxSupport, isCustomerScreenSupport,
                isEthernetSupport, isFingerprintSupport, isGSensorSupport, isHDMISupport,
                isIccReaderSupport, isIdCardReaderSupport, isKeyBoardSupport, isMagReaderSupport,
                isModemSupport, isPCISecSupport, isPiccSupport, isPortSupport, isPrinterSupport,
                isPrinterUtf8FontSupport, isSMSupport, magReaderCombined, printerMaxPageWidth,
                RS232PortsNum }) {
            out.putInt(value);
        }
        putPorts(out, RS232Ports);
        out.putInt(pinpadPortsNum);
        putPorts(out, pinpadPorts);
        out.putInt(usbHostPort);
        out.putInt(usbDevPort);
        return out.array();
    }

    public void serialFromBuffer(byte[] buffer) {
        ByteBuffer in = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        platformId = getText(in);
        deviceType = getText(in);
        isBtSupport = in.getInt();
        isCashBoxSupport = in.getInt();
        isCustomerScreenSupport = in.getInt();
        isEthernetSupport = in.getInt();
        isFingerprintSupport = in.getInt();
        isGSensorSupport = in.getInt();
        isHDMISupport = in.getInt();
        isIccReaderSupport = in.getInt();
        isIdCardReaderSupport = in.getInt();
        isKeyBoardSupport = in.getInt();
        isMagReaderSupport = in.getInt();
        isModemSupport = in.getInt();
        isPCISecSupport = in.getInt();
        isPiccSupport = in.getInt();
        isPortSupport = in.getInt();
        isPrinterSupport = in.getInt();
        isPrinterUtf8FontSupport = in.getInt();
        isSMSupport = in.getInt();
        magReaderCombined = (byte) in.getInt();
        printerMaxPageWidth = (short) in.getInt();
        RS232PortsNum = in.getInt();
        RS232Ports = getPorts(in);
        pinpadPortsNum = in.getInt();
        pinpadPorts = getPorts(in);
        usbHostPort = in.getInt();
        usbDevPort = in.getInt();
    }

    private static void putText(ByteBuffer out, String text) {
        byte[] field = new byte[TEXT_SIZE];
        if (text != null) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            // The last byte stays NUL.
            System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, TEXT_SIZE - 1));
        }
        out.put(field);
    }

    private static String getText(ByteBuffer in) {
        byte[] field = new byte[TEXT_SIZE];
        in.get(field);
        int len = 0;
        while (len < TEXT_SIZE && field[len] != 0) {
            len++;
        }
        return new String(field, 0, len, StandardCharsets.US_ASCII);
    }

    private static void putPorts(ByteBuffer out, int[] ports) {
        for (int i = 0; i < PORTS_MAX; i++) {
            out.putInt(ports != null && i < ports.length ? ports[i] : 0);
        }
    }

    private static int[] getPorts(ByteBuffer in) {
        int[] ports = new int[PORTS_MAX];
        for (int i = 0; i < PORTS_MAX; i++) {
            ports[i] = in.getInt();
        }
        return ports;
    }
}

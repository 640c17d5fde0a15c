package com.pax.dal.entity;

/**
 * The channel is the port number PortManager opens (the fixed D800 list is 0, 1, 3, 11).
 */
public enum EUartPort {
    COM1(0),
    COM2(1),
    PINPAD(3),
    USBDEV(11);

    private final byte value;

    EUartPort(int value) {
        this.value = (byte) value;
    }

    public byte getChannel() {
        return value;
    }

    public static EUartPort valuesOf(int channel) {
        for (EUartPort port : values()) {
            if (port.value == channel) {
                return port;
            }
        }
        return null;
    }
}

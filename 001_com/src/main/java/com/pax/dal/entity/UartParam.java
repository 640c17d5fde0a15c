/*
 * Names a UART port and its attribute string; ExternalPiccImpl builds one with PINPAD and
 * "9600,8,e,1".
 */
package com.pax.dal.entity;

public class UartParam {
    private String attr;
    private EUartPort port;

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public EUartPort getPort() {
        return port;
    }

    public void setPort(EUartPort port) {
        this.port = port;
    }
}

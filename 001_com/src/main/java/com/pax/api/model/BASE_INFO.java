package com.pax.api.model;

/**
 * Identity of the base (dock) the terminal sits on: serial number, part number and MAC address.
 */
public class BASE_INFO {

    private String baseSN;
    private String basePN;
    private String baseMAC;

    public String getBaseSN() {
        return baseSN;
    }

    public String getBasePN() {
        return basePN;
    }

    public String getBaseMAC() {
        return baseMAC;
    }
}

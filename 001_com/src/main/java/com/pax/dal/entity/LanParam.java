package com.pax.dal.entity;

public class LanParam {
    private String dns1;
    private String gateway;
    private String localIp;
    private String subnetMask;
    private boolean dhcp;

    public String getDns1() {
        return dns1;
    }

    public String getGateway() {
        return gateway;
    }

    public String getLocalIp() {
        return localIp;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public boolean isDhcp() {
        return dhcp;
    }
}

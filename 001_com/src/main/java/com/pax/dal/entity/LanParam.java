/*
 * Holds LAN settings as four address strings and a dhcp flag. Each setter stores its value without
 * checking the format.
 */
package com.pax.dal.entity;

public class LanParam {
    private String dns1;
    private String gateway;
    private String localIp;
    private String subnetMask;
    /**
     * dhcp defaults to false, and setting it true leaves localIp, subnetMask, gateway and dns1
     * unchanged.
     */
    private boolean dhcp;

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }
}

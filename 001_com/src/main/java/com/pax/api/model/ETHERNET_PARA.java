package com.pax.api.model;

/**
 * Ethernet settings as text addresses, in the order host IP, mask, gateway, DNS 1, DNS 2, and the
 * link state.
 */
public class ETHERNET_PARA {

    public String host_ip;
    public String host_mask;
    public String gw_ip;
    public String dns_ip1;
    public String dns_ip2;
    public byte state;

    public ETHERNET_PARA() {
    }

    public ETHERNET_PARA(String host_ip, String host_mask, String gw_ip, String dns_ip1,
            String dns_ip2, byte state) {
        this.host_ip = host_ip;
        this.host_mask = host_mask;
        this.gw_ip = gw_ip;
        this.dns_ip1 = dns_ip1;
        this.dns_ip2 = dns_ip2;
        this.state = state;
    }
}

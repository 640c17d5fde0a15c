package com.brimenix.os;

/*
 * Stand-in for the terminal's "PaxEthManagerService" (the system service behind
 * IPaxEthernetManager): it keeps whether the interface is up, the static settings written with
 * ethSet or DHCP mode, and answers with the lease that the network's DHCP server gives
 * (constructor; null when there is none) or the static settings. cablePlugged says whether a
 * cable is in the port.
 */
public class PaxEthernetService extends IPaxEthernetManager.Stub {
    private static final String NONE = "0.0.0.0";
    private final boolean cablePlugged;
    private final ETH_PARA dhcpLease;
    private boolean up;
    private boolean dhcp = true;
    private ETH_PARA staticPara;

    public PaxEthernetService(boolean cablePlugged, ETH_PARA dhcpLease) {
        this.cablePlugged = cablePlugged;
        this.dhcpLease = dhcpLease;
    }

    /** 0 disconnected, 1 connecting (waiting for a DHCP lease), 2 connected. */
    @Override
    public synchronized int getEthernetConnectState() {
        if (!up || !cablePlugged) {
            return 0;
        }
        return dhcp && dhcpLease == null ? 1 : 2;
    }

    /** 0 down, 1 up. */
    @Override
    public synchronized int getEthernetIfaceState() {
        return up ? 1 : 0;
    }

    @Override
    public synchronized boolean ethOpen() {
        up = true;
        return true;
    }

    @Override
    public synchronized boolean ethClose() {
        up = false;
        return true;
    }

    @Override
    public synchronized ETH_PARA ethGet() {
        byte state = (byte) getEthernetConnectState();
        ETH_PARA p = state != 2 ? null : dhcp ? dhcpLease : staticPara;
        if (p == null) {
            return new ETH_PARA(state, NONE, NONE, NONE, NONE, NONE);
        }
        return new ETH_PARA(state, p.host_ip, p.host_mask, p.gw_ip, p.dns_ip1, p.dns_ip2);
    }

    @Override
    public synchronized boolean ethSet(ETH_PARA para) {
        if (para == null || para.host_ip == null || para.host_mask == null) {
            return false;
        }
        staticPara = para;
        dhcp = false;
        return true;
    }

    /** DHCP needs the interface up. */
    @Override
    public synchronized boolean openDhcp() {
        if (!up) {
            return false;
        }
        dhcp = true;
        return true;
    }
}

package android.net.ethernet;

/*
 * Stand-in for android.net.ethernet.EthernetManager, the hidden platform service ("ethernet") of
 * D800 terminals, which android-all does not have: it keeps whether Ethernet is enabled and
 * answers the interface, carrier and connection states from that and from whether a cable is
 * plugged (constructor).
 */
public class EthernetManager {
    private final String iface;
    private final boolean cablePlugged;
    private boolean enabled;

    public EthernetManager(String iface, boolean cablePlugged) {
        this.iface = iface;
        this.cablePlugged = cablePlugged;
    }

    public synchronized boolean setEthernetEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public String getEthernetIfaceName() {
        return iface;
    }

    /** 0 down, 1 up. */
    public synchronized int getEthernetIfaceState() {
        return enabled ? 1 : 0;
    }

    /** 1 when the link has a carrier (enabled and a cable in). */
    public synchronized int getEthernetCarrierState() {
        return enabled && cablePlugged ? 1 : 0;
    }

    /** 0 disconnected, 2 connected. */
    public synchronized int getEthernetConnectState() {
        return enabled && cablePlugged ? 2 : 0;
    }
}

/*
 * Exposes Ethernet control and configuration through one of two back ends, chosen on each call. On
 * D800 devices it drives the framework's android.net.ethernet.EthernetManager, keeps static
 * settings in Settings.System and reads DHCP results from system properties. On other devices it
 * forwards to the PaxEthManagerService binder and converts between ETH_PARA and ETHERNET_PARA. All
 * methods except getInstance first check isSupportEthernet, and results are codes: 100 when
 * Ethernet or the service is unavailable, 99 when a binder call throws, negative values when an
 * operation is refused. The state getters return these codes, ethGet returns null and openDhcp
 * returns false, while the other methods throw EthernetException.
 */
package com.pax.api;

import android.content.ContentResolver;
import android.content.Context;
import android.net.NetworkUtils;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.pax.api.model.DEVICE_INFO;
import com.pax.api.model.ETHERNET_PARA;
import com.brimenix.os.ETH_PARA;
import com.brimenix.os.IPaxEthernetManager;

import java.net.Inet4Address;
import java.net.InetAddress;

import pax.util.DevUtils;
import pax.util.PaxUtil;

public class EthernetManager {
    public static final String ETHERNET_STATE_CHANGED_ACTION
            = "android.net.ethernet.ETHERNET_STATE_CHANGED";
    public static final String EXTRA_ETHERNET_STATE = "ethernet_state";

    public static final int ETHER_STATE_DISCONNECTED = 0;
    public static final int ETHER_STATE_CONNECTING = 1;
    public static final int ETHER_STATE_CONNECTED = 2;

    public static final String ETHERNET_IFACE_STATE_CHANGED_ACTION
            = "android.net.ethernet.ETHERNET_IFACE_STATE_CHANGED";
    public static final String EXTRA_ETHERNET_IFACE_STATE = "ethernet_iface_state";

    public static final int ETHER_IFACE_STATE_DOWN = 0;
    public static final int ETHER_IFACE_STATE_UP = 1;

    /**
     * Placeholder address reported for every field when the link is down or a DHCP property is
     * empty.
     */
    private static final String nullIpInfo = "0.0.0.0";

    private Context mContext = null;
    /**
     * Settings keys in the order ethSet writes them; the value array in ethSet must keep the same
     * order of ip, gateway, netmask, dns1, dns2.
     */
    private String[] mSettingNames = new String[]{
            "ethernet_static_ip", "ethernet_static_gateway", "ethernet_static_netmask",
            "ethernet_static_dns1", "ethernet_static_dns2"
    };

    // 单件模式
    private static EthernetManager uniqueInstance = null;

    // 构造函数
    private EthernetManager(Context context) {
        // The context is used for getSystemService and content resolver access on the D800 path.
        this.mContext = context;
    }

    /**
     * Looks the service up again on every call and returns null when it is not registered, which
     * callers report as code 100.
     */
    private static IPaxEthernetManager getEthBinder() {
        IBinder binder = ServiceManager.getService("PaxEthManagerService");
        if (binder == null) {
            return null;
        }

        return IPaxEthernetManager.Stub.asInterface(binder);
    }

    public static EthernetManager getInstance(Context context) {
        // Only the context from the first call is kept; contexts passed on later calls are
        // ignored.
        if (uniqueInstance == null) {
            uniqueInstance = new EthernetManager(context);
        }
        return uniqueInstance;
    }

    private boolean isSupportEthernet() {
        DEVICE_INFO deviceInfo = DevUtils.getDeviceInfo();
        // When the firmware reports feature flags (isFWSupport == 1), its Ethernet flag decides.
        // Otherwise only D800 devices count as having Ethernet.
        if (deviceInfo.isFWSupport == 1) {
            return deviceInfo.isEthernetSupport == 1;
        } else {
            return PaxUtil.isD800();
        }
    }

    public int getEthernetConnectState() {
        if (!isSupportEthernet()) {
            return 100;
        }

        // D800 asks the framework service directly. Other models go through the binder, where a
        // missing service gives 100 and a RemoteException gives 99.
        if (PaxUtil.isD800()) {
            android.net.ethernet.EthernetManager ethernetManager
                    = (android.net.ethernet.EthernetManager) mContext.getSystemService("ethernet");
            return ethernetManager.getEthernetConnectState();
        } else {
            IPaxEthernetManager service = getEthBinder();
            if (service == null) {
                return 100;
            }

            try {
                return service.getEthernetConnectState();
            } catch (RemoteException e) {
                e.printStackTrace();
                return 99;
            }
        }
    }

    public int getEthernetIfaceState() {
        if (!isSupportEthernet()) {
            return 100;
        }

        // Same dispatch and error codes as getEthernetConnectState, but for the interface state.
        if (PaxUtil.isD800()) {
            android.net.ethernet.EthernetManager ethernetManager
                    = (android.net.ethernet.EthernetManager) mContext.getSystemService("ethernet");
            return ethernetManager.getEthernetIfaceState();
        } else {
            IPaxEthernetManager service = getEthBinder();
            if (service == null) {
                return 100;
            }

            try {
                return service.getEthernetIfaceState();
            } catch (RemoteException e) {
                e.printStackTrace();
                return 99;
            }
        }
    }

    public void ethOpen() throws EthernetException {
        if (!isSupportEthernet()) {
            throw new EthernetException(100);
        }

        if (PaxUtil.isD800()) {
            android.net.ethernet.EthernetManager ethernetManager
                    = (android.net.ethernet.EthernetManager) mContext.getSystemService("ethernet");
            // A refused enable is reported as -3.
            if (!ethernetManager.setEthernetEnabled(true)) {
                throw new EthernetException(-3);
            }
        } else {
            IPaxEthernetManager service = getEthBinder();
            if (service == null) {
                throw new EthernetException(100);
            }

            try {
                if (!service.ethOpen()) {
                    throw new EthernetException(-3);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new EthernetException(99);
            }
        }
    }

    public void ethClose() throws EthernetException {
        if (!isSupportEthernet()) {
            throw new EthernetException(100);
        }

        if (PaxUtil.isD800()) {
            android.net.ethernet.EthernetManager ethernetManager
                    = (android.net.ethernet.EthernetManager) mContext.getSystemService("ethernet");
            // On D800 a refused disable is -5, while the binder path below reports a refused close
            // as -3.
            if (!ethernetManager.setEthernetEnabled(false)) {
                throw new EthernetException(-5);
            }
        } else {
            IPaxEthernetManager service = getEthBinder();
            if (service == null) {
                throw new EthernetException(100);
            }

            try {
                if (!service.ethClose()) {
                    throw new EthernetException(-3);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new EthernetException(99);
            }
        }
    }

    public ETHERNET_PARA ethGet() {
        if (!isSupportEthernet()) {
            return null;
        }

        if (PaxUtil.isD800()) {
            android.net.ethernet.EthernetManager ethernetManager
                    = (android.net.ethernet.EthernetManager) mContext.getSystemService("ethernet");
            // disconnected
            if (ethernetManager.getEthernetConnectState() == ETHER_STATE_DISCONNECTED) {
                ETHERNET_PARA dis_params = new ETHERNET_PARA();
                dis_params.host_ip = nullIpInfo;
                dis_params.host_mask = nullIpInfo;
                dis_params.gw_ip = nullIpInfo;
                dis_params.dns_ip1 = nullIpInfo;
                dis_params.dns_ip2 = nullIpInfo;
                return dis_params;
            }

            // ethernet_use_static_ip is set to 1 by ethSet and to 0 by openDhcp. A missing value
            // defaults to 0, which selects the DHCP reader.
            if (Settings.System.getInt(mContext.getContentResolver(),
                    "ethernet_use_static_ip", 0) == 1) {
                return getEthInfoFromCr();
            } else {
                return getEthInfoFromDhcp();
            }
        } else {
            IPaxEthernetManager service = getEthBinder();
            if (service == null) {
                return null;
            }

            try {
                // A null ETH_PARA and a RemoteException both end in a null return.
                ETH_PARA params = service.ethGet();
                if (params != null) {
                    return new ETHERNET_PARA(params.host_ip,
                            params.host_mask, params.gw_ip, params.dns_ip1, params.dns_ip2,
                            params.state);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public void ethSet(ETHERNET_PARA params) throws EthernetException {
        if (!isSupportEthernet()) {
            throw new EthernetException(100);
        }

        // params must be non-null because validation reads its fields. Incomplete or malformed
        // addresses fail with -8 before anything is written.
        if (!isIpDataInUiComplete(params)) {
            throw new EthernetException(-8);
        }

        if (PaxUtil.isD800()) {
            ContentResolver resolver = mContext.getContentResolver();
            // Values are listed in mSettingNames order, and empty entries clear their setting by
            // storing null. The other four fields passed validation, so only dns_ip2 can be empty
            // here.
            String[] ethernetSets
                    = new String[]{params.host_ip, params.gw_ip, params.host_mask,
                    params.dns_ip1, params.dns_ip2};
            for (int i = 0; i < mSettingNames.length; i++) {
                if (TextUtils.isEmpty(ethernetSets[i])) {
                    Settings.System.putString(resolver, mSettingNames[i], null);
                } else {
                    Settings.System.putString(resolver, mSettingNames[i], ethernetSets[i]);
                }
            }
            // Setting the static flag makes ethGet read these values back through
            // getEthInfoFromCr. params.state is not used on this path.
            Settings.System.putInt(resolver, "ethernet_use_static_ip", 1);
        } else {
            IPaxEthernetManager service = getEthBinder();
            if (service == null) {
                throw new EthernetException(100);
            }

            try {
                // ETH_PARA takes state first, whereas the ETHERNET_PARA constructor in ethGet
                // takes it last; keep both argument orders in step when either changes. A false
                // result from the service becomes -1.
                if (!service.ethSet(new ETH_PARA(
                        params.state, params.host_ip, params.host_mask, params.gw_ip,
                        params.dns_ip1, params.dns_ip2))) {
                    throw new EthernetException(-1);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new EthernetException(99);
            }
        }
    }

    /**
     * Host IP, mask, gateway and first DNS are required, and each must be a non-empty IPv4
     * literal.
     */
    private boolean isIpDataInUiComplete(ETHERNET_PARA params) {
        String[] netParams = new String[]{
                params.host_ip,
                params.host_mask,
                params.gw_ip,
                params.dns_ip1,
        };

        for (String s : netParams) {
            if (s == null || TextUtils.isEmpty(s)
                    || !isValidIpAddress(s)) {
                return false;
            }
        }

        // dns2 is optional, but must be valid when given
        return params.dns_ip2 == null || isValidIpAddress(params.dns_ip2);
    }

    public boolean openDhcp() {
        if (!isSupportEthernet()) {
            return false;
        }

        if (PaxUtil.isD800()) {
            // On D800, DHCP is selected only by clearing the static flag. The saved static
            // addresses stay in Settings, and true is returned without asking the framework.
            Settings.System.putInt(mContext.getContentResolver(),
                    "ethernet_use_static_ip", 0);
            return true;
        } else {
            IPaxEthernetManager service = getEthBinder();
            if (service == null) {
                return false;
            }

            try {
                return service.openDhcp();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private ETHERNET_PARA getEthInfoFromCr() {
        ETHERNET_PARA params = new ETHERNET_PARA();
        ContentResolver resolver = mContext.getContentResolver();

        // Address, mask and gateway come from the saved static settings, but DNS comes from the
        // live net.dns1 and net.dns2 system properties.
        params.host_ip = Settings.System.getString(resolver, "ethernet_static_ip");
        params.host_mask = Settings.System.getString(resolver, "ethernet_static_netmask");
        params.gw_ip = Settings.System.getString(resolver, "ethernet_static_gateway");
        params.dns_ip1 = SystemProperties.get("net.dns1");
        params.dns_ip2 = SystemProperties.get("net.dns2");

        android.net.ethernet.EthernetManager ethernetManager
                = (android.net.ethernet.EthernetManager) mContext.getSystemService("ethernet");
        // Carrier state is narrowed to a byte to fit ETHERNET_PARA.state.
        params.state = (byte) ethernetManager.getEthernetCarrierState();

        return params;
    }

    private ETHERNET_PARA getEthInfoFromDhcp() {
        ETHERNET_PARA params = new ETHERNET_PARA();
        String property = null;

        android.net.ethernet.EthernetManager ethernetManager
                = (android.net.ethernet.EthernetManager) mContext.getSystemService("ethernet");
        // Property keys are built from the interface name. For example, interface eth0 gives
        // dhcp.eth0.ipaddress, dhcp.eth0.mask and so on.
        String iface = ethernetManager.getEthernetIfaceName();

        property = SystemProperties.get("dhcp." + iface + ".ipaddress");
        if (property != null && !property.equals("")) {
            params.host_ip = property;
        } else {
            params.host_ip = nullIpInfo;
        }

        property = SystemProperties.get("dhcp." + iface + ".mask");
        if (property != null && !property.equals("")) {
            params.host_mask = property;
        } else {
            params.host_mask = nullIpInfo;
        }

        property = SystemProperties.get("dhcp." + iface + ".gateway");
        if (property != null && !property.equals("")) {
            params.gw_ip = property;
        } else {
            params.gw_ip = nullIpInfo;
        }

        property = SystemProperties.get("dhcp." + iface + ".dns1");
        if (property != null && !property.equals("")) {
            params.dns_ip1 = property;
        } else {
            params.dns_ip1 = nullIpInfo;
        }

        property = SystemProperties.get("dhcp." + iface + ".dns2");
        if (property != null && !property.equals("")) {
            params.dns_ip2 = property;
        } else {
            params.dns_ip2 = nullIpInfo;
        }

        params.state = (byte) ethernetManager.getEthernetCarrierState();

        return params;
    }

    private boolean isValidIpAddress(String ip) {
        try {
            InetAddress addr = NetworkUtils.numericToInetAddress(ip);
            if (addr instanceof Inet4Address) {
                String[] parts = ip.split("\\.");
                for (int i = 0; i < parts.length; ++i) {
                    // Extra length check on top of parsing: a part such as 0192 is refused here
                    // even if the parser accepted it.
                    if (parts[i].length() > 3) {
                        return false;
                    }
                }
                return true;
            }
        } catch (IllegalArgumentException ex) {
        }
        return false;
    }

}

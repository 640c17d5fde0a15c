/*
 * Starts, stops and queries a VPN connection through the service registered as "PaxVpnService".
 * connectVpn rejects a request with -1, before any lookup, when the address, user name or
 * pre-shared key is null or empty, or when the type is outside the six TYPE_ constants. Every
 * method is synchronized and looks up the binder per call. Each returns -1 if the service is
 * missing or the call throws, and otherwise passes back the service's own code.
 */
package com.pax.api.network;

import android.os.IBinder;
import android.os.ServiceManager;

import com.pax.networkmanager.aidl.IPaxVpnService;

public class PaxVpnManager {
	/**
	 * connectVpn accepts exactly 0 through 5 by comparing against TYPE_PPTP and
	 * TYPE_IPSEC_HYBRID_RSA, so a constant added outside that span is rejected until that check
	 * changes.
	 */
	public static final int TYPE_PPTP = 0;
	public static final int TYPE_L2TP_IPSEC_PSK = 1;
	public static final int TYPE_L2TP_IPSEC_RSA = 2;
	public static final int TYPE_IPSEC_XAUTH_PSK = 3;
	public static final int TYPE_IPSEC_XAUTH_RSA = 4;
	public static final int TYPE_IPSEC_HYBRID_RSA = 5;
    private static PaxVpnManager uniqueInstance = null;
    
    private PaxVpnManager() {

	}

	public static PaxVpnManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new PaxVpnManager();
			IPaxVpnService service = uniqueInstance.getVpnService();
			if (service == null) {
				uniqueInstance = null;
			}
		}
		return uniqueInstance;
	}
	
    private IPaxVpnService getVpnService() {
        IPaxVpnService service = null;
        IBinder binder = ServiceManager.getService("PaxVpnService");
        if (binder == null) {
            return null;
        } else {
        	service = IPaxVpnService.Stub.asInterface(binder);
        }
        return service;   
	}
    
    public synchronized int connectVpn(String remoteAddress, String username, 
    		String psk, int type) {
    	int ret = -1;
    	if (remoteAddress == null || remoteAddress.equals("")) {
    		return ret;
    	}
    	if (username == null || username.equals("")) {
    		return ret;
    	}
    	if (psk == null || psk.equals("")) {
    		return ret;
    	}
    	// Example: type 6 exceeds TYPE_IPSEC_HYBRID_RSA and returns -1 without reaching the
    	// service.
    	if (type < TYPE_PPTP || type > TYPE_IPSEC_HYBRID_RSA) {
    		return ret;
    	}
    	IPaxVpnService vpnService = getVpnService();
    	if (vpnService != null) {
    		try {
    			ret = vpnService.connectVpn(remoteAddress, username, psk, type);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }
    
    public synchronized int disconnectVpn() {
    	int ret = -1;
    	IPaxVpnService vpnService = getVpnService();
    	if (vpnService != null) {
    		try {
    			ret = vpnService.disconnectVpn();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }
    
    public synchronized int getVpnStatus() {
    	int ret = -1;
    	IPaxVpnService vpnService = getVpnService();
    	if (vpnService != null) {
    		try {
    			ret = vpnService.getVpnStatus();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }
}

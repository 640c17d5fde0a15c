/*
 * Forwards Wi-Fi probe discovery requests to the service registered as "WiFiDetectService": start
 * with a listener, stop, poll the status and fetch results as strings. Unlike the other managers
 * here, RemoteException is declared and left to the caller. A missing service is only logged, with
 * -1 from getStatus and null from getResults.
 */
package com.pax.api.network;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.brimenix.os.IPaxWifiDetectService;
import com.brimenix.os.IProbeListener;

import java.util.List;

public class PaxWifiProbeManager {
	private static final String TAG = "PaxWifiProbeManager";
	private static PaxWifiProbeManager instance = null;

	public static PaxWifiProbeManager getInstance() {
		if (instance == null) {
			instance = new PaxWifiProbeManager();
			IPaxWifiDetectService service = instance.getWifiDetectService();
			if (service == null) {
				instance = null;
			}
		}
		return instance;
	}

	private PaxWifiProbeManager() {}

	private IPaxWifiDetectService getWifiDetectService() {
		IPaxWifiDetectService service = null;
		IBinder binder = ServiceManager.getService("WiFiDetectService");
		if (binder == null) {
			return null;
		} else {
			service = IPaxWifiDetectService.Stub.asInterface(binder);
		}

		return service;
	}

	public void startDiscover(IProbeListener listener) throws RemoteException {
		// A null listener is logged and ignored without looking up the service, and the call
		// returns normally.
		if (listener == null) {
			Log.e(TAG, "listener cannot be null!");
			return;
		}

		IPaxWifiDetectService service = getWifiDetectService();
		if (service != null) {
			service.startDiscover(listener);
		} else {
			Log.e(TAG, "getWifiDetectService failed!");
		}
	}

	public void stopDiscover() throws RemoteException {
		IPaxWifiDetectService service = getWifiDetectService();
		if (service != null) {
			service.stopDiscover();
		} else {
			Log.e(TAG, "getWifiDetectService failed!");
		}
	}

	public int getStatus() throws RemoteException {
		int ret = -1;

		IPaxWifiDetectService service = getWifiDetectService();
		if (service != null) {
			// -1 is only the local value for a missing service; whatever int the service reports
			// is returned as is.
			ret = service.getStatus();
		} else {
			Log.e(TAG, "getWifiDetectService failed!");
		}

		return ret;
	}
	
	public List<String> getResults() throws RemoteException {
		List<String> results = null;
		
		IPaxWifiDetectService service = getWifiDetectService();
		if (service != null) {
			// May be null both when the service is missing and when the service itself returns
			// null.
			results = service.getResults();
		} else {
			Log.e(TAG, "getWifiDetectService failed!");
		}
		
		return results;
	}
	
}

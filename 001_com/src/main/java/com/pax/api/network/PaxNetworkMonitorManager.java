/*
 * Reads visit records from the service registered as "PaxNetWorkMonitorService". Each AIDL
 * VisitItem is converted into a public VisitItem carrying its count, package name and IP address.
 * getInstance returns a shared instance only once the binder lookup succeeds, and each query looks
 * the binder up again. Invalid arguments return null, while an unreachable service or a failed
 * remote call returns an empty list.
 */
package com.pax.api.network;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pax.networkmanager.aidl.IPaxNetworkMonitorManager;

import java.util.ArrayList;
import java.util.List;

public class PaxNetworkMonitorManager {
    private static PaxNetworkMonitorManager uniqueInstance = null;
	
	public static PaxNetworkMonitorManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new PaxNetworkMonitorManager();
			IPaxNetworkMonitorManager monitorService = uniqueInstance
					.getNetWorkMonitorService();
			if (monitorService == null) {
				uniqueInstance = null; 
			}
		}
		return uniqueInstance;
	}
	
	private PaxNetworkMonitorManager() {
		
	}
	
	private IPaxNetworkMonitorManager getNetWorkMonitorService() {
		IPaxNetworkMonitorManager monitorService = null;
        IBinder service = ServiceManager.getService("PaxNetWorkMonitorService");
        if (service == null) {
            return null;
        } else {
        	monitorService = IPaxNetworkMonitorManager.Stub.asInterface(service);
        }
        return monitorService;   
	}
	
	/**
	 * Appends to outList in order without clearing it.
	 */
	private void transList(List<VisitItem> outList, List<com.pax.networkmanager.aidl.VisitItem> inList) {
		for (int i = 0; i < inList.size(); ++i) {
			com.pax.networkmanager.aidl.VisitItem item = inList.get(i);
			outList.add(new VisitItem(item.getCount(), item.getPkgName(), item.getIpAddr()));
		}
	}
	
	public List<VisitItem> listVisitItems(String pkgName, String ipAddr, 
			String timeUnit, int timeScale) {
		List<VisitItem> retList = new ArrayList<VisitItem>();
		IPaxNetworkMonitorManager monitorService = getNetWorkMonitorService();
		// A null string or a negative timeScale returns null, not an empty list; a timeScale of 0
		// passes.
		if ( (pkgName == null) || (ipAddr == null) || (timeUnit == null) || (timeScale < 0) ) {
			return null;
		}
		if (monitorService != null) 
        {
            try {
                List<com.pax.networkmanager.aidl.VisitItem> inList = 
                		monitorService.listVisitItems(pkgName, ipAddr, timeUnit, timeScale);
                
                if (inList != null) {
                	transList(retList, inList);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(NoSuchMethodError err) {
            	err.printStackTrace();
            }
        }
        return retList;
	}
	
	public List<VisitItem> listAllVisitItems(String pkgName, String ipAddr, int timeScale) {
		List<VisitItem> retList = new ArrayList<VisitItem>();
		// Same checks as listVisitItems minus timeUnit, but done before the binder lookup.
		if ( (pkgName == null) || (ipAddr == null) || (timeScale < 0) ) {
			return null;
		}
		IPaxNetworkMonitorManager monitorService = getNetWorkMonitorService();
		if (monitorService != null) 
        {
            try {
                List<com.pax.networkmanager.aidl.VisitItem> inList = 
                		monitorService.listAllVisitItems(pkgName, ipAddr, timeScale);
                
                if (inList != null) {
                	transList(retList, inList);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(NoSuchMethodError err) {
            	err.printStackTrace();
            }
        }
        return retList;
	}

}

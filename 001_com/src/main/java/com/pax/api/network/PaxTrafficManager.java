/*
 * Wraps the "pax_traffic" system service to read data-traffic totals and to set limits, globally
 * or per package, with optional cycles. Each public method validates its arguments, fetches the
 * binder afresh, and wraps the remote call between openSession and closeSession. All of them are
 * synchronized on the instance, so only one session from it is open at a time. Readers return -1
 * or null on any rejection or failure. Setters return -1 for bad arguments or a thrown call, and 0
 * otherwise.
 */
package com.pax.api.network;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.brimenix.os.IPaxTrafficService;

public class PaxTrafficManager {
	/**
	 * Reset to null in getInstance when the service is missing, so the next call retries.
	 */
	public static PaxTrafficManager uniqueInstance = null;
	
	private PaxTrafficManager(){
		
	}

	public static PaxTrafficManager getInstance(){
		if(uniqueInstance == null){
			uniqueInstance = new PaxTrafficManager();
			IPaxTrafficService trafficService = uniqueInstance.getTrafficService();
			if(trafficService == null){
				uniqueInstance = null;
			}
		}
		return uniqueInstance;
	}
	private IPaxTrafficService getTrafficService(){
		IPaxTrafficService trafficService = null;
		IBinder service = ServiceManager.getService("pax_traffic");
		if(service == null){
			return null;
		}
		else{
			trafficService = IPaxTrafficService.Stub.asInterface(service);
		}
		return trafficService;
	}
	/**
	 * Synchronized like its callers; Java monitors are reentrant, so calling it while holding the
	 * lock does not block. A RemoteException here is printed, and the query still proceeds.
	 */
	private synchronized void openSession(IPaxTrafficService trafficService) {
		try {
			trafficService.openSession();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called from finally blocks, so it runs even after a failed open or query. Its own
	 * RemoteException is only printed.
	 */
	private synchronized void closeSession(IPaxTrafficService trafficService) {
		try {
			trafficService.closeSession();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized long getTotalDataTraffic(int type, long beginTime, long endTime){
		long result = -1;
		IPaxTrafficService trafficService = getTrafficService();
		// Only type values 1 and 2 are accepted; any other value returns -1 before a session
		// opens.
		if(type != 1 && type != 2){
			return result;
		}
		// Both times must be positive. The code does not compare them to each other.
		if(beginTime <= 0 || endTime <= 0){
			return result;
		}
		if (trafficService == null) {
			return result;
		}
		// The instance lock is held across open, query and close, so calls on this instance never
		// interleave their sessions. closeSession runs whether or not the query throws.
		try {
			openSession(trafficService);
			result = trafficService.getTotalDataTraffic(type, beginTime, endTime);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeSession(trafficService);
		}	
		return result;
	}
	
	public synchronized long getDataTrafficByPkg(int type, long beginTime, long endTime, 
			String packageName){
		long result = -1;
		IPaxTrafficService trafficService = getTrafficService();
		if(type != 1 && type != 2){
			return result;
		}
		if(beginTime <= 0 || endTime <= 0){
			return result;
		}
		// An empty package name is rejected the same as null.
		if(packageName == null || packageName.length() <= 0){
			return result;
		}
		if (trafficService == null) {
			return result;
		}
		try {
			openSession(trafficService);
			result = trafficService.getDataTrafficByPkg(type, beginTime, endTime, packageName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeSession(trafficService);
		}	
		return result;
	}
	
	/**
	 * On any rejection or failure this returns null, not an empty array.
	 */
	public synchronized String[] getAllAppDataTraffic(int type, long beginTime, long endTime){
		String[] result = null;
		IPaxTrafficService trafficService = getTrafficService();
		if(type != 1 && type != 2){
			return result;
		}
		if(beginTime <= 0 || endTime <= 0){
			return result;
		}
		if (trafficService == null) {
			return result;
		}
		try {
			openSession(trafficService);
			result = trafficService.getAllAppDataTraffic(type, beginTime, endTime);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeSession(trafficService);
		}	
		return result;
	}
	
	public synchronized int setTrafficLimit(int type, long limit){
		int result = -1;
		IPaxTrafficService trafficService = getTrafficService();
		if(type != 1 && type != 2){
			return result;
		}
		if(limit <= 0){
			return result;
		}
		if (trafficService != null) {
			try {
				openSession(trafficService);
				trafficService.setTrafficLimit(type, limit);
			} catch (Exception e) {
				e.printStackTrace();
				// Returning from catch still runs finally, so the session is closed before -1
				// reaches the caller.
				return result;
			} finally {
				closeSession(trafficService);
			}
		}
		// Reached after a successful call and also when no service was found, since that branch is
		// skipped.
		return 0;
	}
	
	public synchronized int setTrafficLimitbyPkg(int type, long limit, String packageName){
		int result = -1;
		IPaxTrafficService trafficService = getTrafficService();
		if(type != 1 && type != 2){
			return result;
		}
		if (limit <= 0) {
			return result;
		}
		if (packageName == null  || packageName.length() <= 0) {
			return result;
		}
		if (trafficService != null) {
			try {
				openSession(trafficService);
				trafficService.setTrafficLimitbyPkg(type, limit, packageName);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			} finally {
				closeSession(trafficService);
			}			
		}
		return 0;
	}
	
	// cycleType: 1 = day, 2 = week (1..7), 3 = month (1..30)
	private boolean checkCycle(int cycleValue, int cycleType) {
		// Example: cycleType 2 with cycleValue 8 falls outside 1..7, so the setter returns -1.
		// cycleType 1 accepts only the value 1, and an unknown cycleType always fails.
		if (cycleType == 1) {
			return (cycleValue == 1);
		} else if (cycleType == 2) {
			return (cycleValue > 0)
					&& (cycleValue <= 7);
		} else if (cycleType == 3) {
			return (cycleValue > 0)
					&& (cycleValue <= 30);
		} else {
			return false;
		}
	}
	
	public synchronized int setCycleTrafficLimit(int type,long limit, int cycleValue, int cycleType){
		int result = -1;
		IPaxTrafficService trafficService = getTrafficService();
		if(type != 1 && type != 2){
			return result;
		}
		if (limit <= 0) {
			return result;
		}
		if (!checkCycle(cycleValue, cycleType)) {
			return result;
		}
		if (trafficService != null) {
			try {
				openSession(trafficService);
				trafficService.setCycleTrafficLimit(type, limit, cycleValue, cycleType);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			} finally {
				closeSession(trafficService);
			}			
		}
		return 0;
	}

	public synchronized int setCycleTrafficLimitbyPkg(int type, long limit, int cycleValue, int cycleType, String packageName){
		int result = -1;
		IPaxTrafficService trafficService = getTrafficService();
		if(type != 1 && type != 2){
			return result;
		}
		if (limit <= 0) {
			return result;
		}
		if (!checkCycle(cycleValue, cycleType)) {
			return result;
		}
		// Runs after the cycle check; every failing check returns the same -1, so the caller
		// cannot tell which argument was wrong.
		if (packageName == null || packageName.length() <= 0) {
			return result;
		}
		if (trafficService != null) {
			try {
				openSession(trafficService);
				trafficService.setCycleTrafficLimitbyPkg(type, limit, cycleValue, cycleType, packageName);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			} finally {
				closeSession(trafficService);
			}
		}
		return 0;
	}
}

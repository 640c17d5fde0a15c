/*
 * Forwards filter-list edits and queries to the system service registered as
 * "PaxNetWorkControlService". On the way in and out it converts between the public FilterItem and
 * the AIDL FilterItem parcel. getInstance hands out one shared object, but only after the binder
 * lookup succeeds. Every public method then looks the service up again instead of caching it, so
 * each call reaches whatever binder is registered at that moment. Failures never propagate: int
 * methods report -1, list methods return an empty list, and RemoteException or NoSuchMethodError
 * is printed and swallowed.
 */
package com.pax.api.network;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.pax.networkmanager.aidl.IPaxNetWorkControlManager;

import java.util.ArrayList;
import java.util.List;

public class PaxNetWorkControlManager {
    /**
     * Stays null until a lookup has found the service, so a later getInstance call tries again.
     */
    private static PaxNetWorkControlManager uniqueInstance = null;
	
	private PaxNetWorkControlManager() {

	}

	/**
	 * Creates the instance, then probes the service. If ServiceManager has no binder, the field is
	 * reset so the caller gets null and the next call retries.
	 */
	public static PaxNetWorkControlManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new PaxNetWorkControlManager();
			IPaxNetWorkControlManager controlService = uniqueInstance
					.getNetWorkControlService();
			if (controlService == null) {
			    uniqueInstance = null;
			}
		}
		return uniqueInstance;
	}
	
	
	/**
	 * Looks up the binder by name on each call and wraps it with Stub.asInterface. When nothing is
	 * registered it logs and returns null.
	 */
	private IPaxNetWorkControlManager getNetWorkControlService() {
		IPaxNetWorkControlManager controlService = null;
        IBinder service = ServiceManager.getService("PaxNetWorkControlService");
        if (service == null) {
        	Log.e("PaxNetWorkControlManager", "getNetWorkControlService null");
            return null;
        } else {
        	controlService = IPaxNetWorkControlManager.Stub.asInterface(service);
        }
        return controlService;   
	}
	
	
	public int addAppFilterItem(FilterItem item) {
		int ret = -1;
		IPaxNetWorkControlManager controlService = getNetWorkControlService();
		// A null item returns -1 without any remote call.
		if (item == null) {
			return ret;
		}
		if (controlService != null) 
        {
            try {
    			// The remote interface takes the AIDL class, so opType, package name and address
    			// are copied into a new parcel object.
    			com.pax.networkmanager.aidl.FilterItem aidlItem = new com.pax.networkmanager.aidl.FilterItem
    					(item.getOpType(), item.getPkgName(), item.getAddr());
                // If the call returns, the service's own code is passed back unchanged; if it
                // throws, -1 remains.
                ret = controlService.addAppFilterItem(aidlItem);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(NoSuchMethodError err) {
            	err.printStackTrace();
            }
        }
        return ret;
	}
	
	public int addSysForbidItem(String item) {
		int ret = -1;
		IPaxNetWorkControlManager controlService = getNetWorkControlService();
		if (item == null) {
			return ret;
		}
		if (controlService != null) {
            try {
                ret = controlService.addSysForbidItem(item);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(NoSuchMethodError err) {
            	err.printStackTrace();
            }
        }
        return ret;
	}

	/**
	 * Appends one public FilterItem per AIDL item, in the same order. outList is not cleared
	 * first, so callers pass a fresh list.
	 */
	private void transList(List<FilterItem> outList, List<com.pax.networkmanager.aidl.FilterItem> inList) {
		for (int i = 0; i < inList.size(); ++i) {
			com.pax.networkmanager.aidl.FilterItem item = inList.get(i);
			outList.add(new FilterItem(item.getOpType(), item.getPkgName(), item.getAddr()));
		}
	}
	
	public List<FilterItem> listAppFilterItems(String pkgName) {
		List<FilterItem> retList = new ArrayList<FilterItem>();
		IPaxNetWorkControlManager controlService = getNetWorkControlService();
		// A null package name yields an empty list, the same result as an unreachable service, so
		// an empty result can mean either.
		if (pkgName == null) {
			return retList;
		}
		if (controlService != null) {
            try {
            	List<com.pax.networkmanager.aidl.FilterItem> inList = controlService.listAppFilterItems(pkgName);
            	// A null reply from the service is treated like an empty one.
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
	
	public List<FilterItem> listAllAppFilterItems() {
		List<FilterItem> retList = new ArrayList<FilterItem>();
		IPaxNetWorkControlManager controlService = getNetWorkControlService();
		if (controlService != null) {
            try {
            	List<com.pax.networkmanager.aidl.FilterItem> inList = controlService.listAllAppFilterItems();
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
	
	public List<String> listSysForbidItems() {
		List<String> retList = new ArrayList<String>();
		IPaxNetWorkControlManager controlService = getNetWorkControlService();
		if (controlService != null) {
            try {
            	List<String> inList = controlService.listSysForbidItems();
            	if (inList != null) {
            		// Unlike the filter lists, the service's list is returned as received rather
            		// than copied into retList.
            		return inList;
            	}
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(NoSuchMethodError err) {
            	err.printStackTrace();
            }
        }
		return retList;
	}
	
	/**
	 * Mirrors addAppFilterItem: same conversion to the AIDL parcel, same -1 on a null item, a
	 * missing service or a thrown call.
	 */
	public int delAppFilterItem(FilterItem item) {
		int ret = -1;
		IPaxNetWorkControlManager controlService = getNetWorkControlService();
		if (item == null) {
			return ret;
		}
		if (controlService != null) {
            try {
    			com.pax.networkmanager.aidl.FilterItem aidlItem = new com.pax.networkmanager.aidl.FilterItem
    					(item.getOpType(), item.getPkgName(), item.getAddr());
                ret = controlService.delAppFilterItem(aidlItem);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(NoSuchMethodError err) {
            	err.printStackTrace();
            }
        }
        return ret;
	}
	
	public int delAppFilterItemByName(String item) {
		int ret = -1;
		IPaxNetWorkControlManager controlService = getNetWorkControlService();
		if (item == null) {
			return ret;
		}
		if (controlService != null) {
            try {
                ret = controlService.delAppFilterItemByName(item);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(NoSuchMethodError err) {
            	err.printStackTrace();
            }
        }
        return ret;
	}
	
	/**
	 * Has no result code, so a failure here is only printed and is otherwise invisible to the
	 * caller.
	 */
	public void delAllItems() {
		IPaxNetWorkControlManager controlService = getNetWorkControlService();

		if (controlService != null) {
            try {
                controlService.delAllItems();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(NoSuchMethodError err) {
            	err.printStackTrace();
            }
        }
	}
	
	public int delSysForbidItem(String item) {
		int ret = -1;
		IPaxNetWorkControlManager controlService = getNetWorkControlService();
		if (item == null) {
			return ret;
		}
		if (controlService != null) {
            try {
                ret = controlService.delSysForbidItem(item);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(NoSuchMethodError err) {
            	err.printStackTrace();
            }
        }
        return ret;
	}
	
	/**
	 * The uid is forwarded with the name; only the name is null-checked.
	 */
	public int delAppFilterItemByNameAndUid(String item, long uid) {
		int ret = -1;
		IPaxNetWorkControlManager controlService = getNetWorkControlService();
		if (item == null) {
			return ret;
		}
		if (controlService != null) {
            try {
            	ret = controlService.delAppFilterItemByNameAndUid(item, uid);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(NoSuchMethodError err) {
            	err.printStackTrace();
            }
        }
        return ret;
	}	
	
}

/*
 * Runs Wi-Fi probe discovery through the probe manager and relays its remote callbacks to a DAL
 * ProbeListener. One shared instance re-fetches the manager on every getInstance call. While that
 * manager is null, each operation does nothing or returns -1 or null. The start method registers a
 * callback stub whose probe, finish and failure events reach the listener; stop, getStatus and
 * getResults talk to the same manager.
 */
package com.pax.dal.impl;

import android.content.Context;
import android.os.RemoteException;

import com.pax.api.network.PaxWifiProbeManager;
import com.pax.dal.IWifiProbe;
import com.brimenix.os.IProbeListener;

import java.util.List;

class WifiProbeImpl implements IWifiProbe {

    private static WifiProbeImpl instance;

    private Context context;

    private WifiProbeImpl(Context context) {
        this.context = context;
    }

    private PaxWifiProbeManager probeManager;

    public static synchronized WifiProbeImpl getInstance(Context context) {
        if (instance == null) {
            instance = new WifiProbeImpl(context);
        }
        // Refreshed on each call, so a manager that was null earlier is picked up later.
        instance.probeManager = PaxWifiProbeManager.getInstance();
        return instance;
    }

    @Override
    public void start(final ProbeListener listener) {
        if (probeManager != null) {
            try {
                // Discovery is started on a freshly fetched manager; the field only decides
                // whether it is attempted.
                PaxWifiProbeManager
                        .getInstance()
                        .startDiscover(new IProbeListener.Stub() {

                            @Override
                            public void probeItem(String tag, String result) throws RemoteException {
                                // A null listener is allowed, and events are then dropped.
                                if (listener != null) {
                                    listener.onProbeItem(tag, result);
                                }
                            }

                            @Override
                            public void onSuccess() throws RemoteException {

                            }

                            @Override
                            public void onFinish() throws RemoteException {
                                if (listener != null) {
                                    listener.onFinish();
                                }
                            }

                            @Override
                            public void onFailure(int code) throws RemoteException {
                                if (listener != null) {
                                    listener.onFailure(code);
                                }
                            }
                        });
            } catch (RemoteException e) {
                e.printStackTrace();
                // The same -1 that getStatus gives for a failed remote call.
                if (listener != null) {
                    listener.onFailure(-1);
                }
            }
        }
    }

    @Override
    public void stop() {
        if (probeManager != null) {
            try {
                probeManager.stopDiscover();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getStatus() {
        if (probeManager != null) {
            try {
                return probeManager.getStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Gives -1 both when no manager is available and when the remote call fails.
        return -1;
    }

    @Override
    public List<String> getResults() {
        if (probeManager != null) {
            try {
                return probeManager.getResults();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Returns null, not an empty list, when there is no manager or the call fails.
        return null;
    }
}

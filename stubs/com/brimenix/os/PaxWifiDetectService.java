package com.brimenix.os;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the terminal's "WiFiDetectService" (the system service behind
 * IPaxWifiDetectService): a discovery reports each probe the radio hears to the listener
 * (probeItem(key, value)), then onSuccess and onFinish, and keeps them as "key,value" results.
 * What the radio hears is given to the constructor (key: the sender's MAC, value: what it sent);
 * a discovery started while one runs fails with code 1. Status: 0 idle, 1 discovering.
 */
public class PaxWifiDetectService extends IPaxWifiDetectService.Stub {
    private final Map<String, String> heard;
    private final List<String> results = new ArrayList<>();
    private volatile boolean running;
    private volatile boolean stopped;

    public PaxWifiDetectService(Map<String, String> heard) {
        this.heard = new LinkedHashMap<>(heard);
    }

    @Override
    public void startDiscover(IProbeListener listener) throws RemoteException {
        synchronized (this) {
            if (running) {
                listener.onFailure(1);
                return;
            }
            running = true;
            stopped = false;
            results.clear();
        }
        try {
            for (Map.Entry<String, String> e : heard.entrySet()) {
                if (stopped) {
                    break;
                }
                synchronized (this) {
                    results.add(e.getKey() + "," + e.getValue());
                }
                listener.probeItem(e.getKey(), e.getValue());
            }
            listener.onSuccess();
            listener.onFinish();
        } finally {
            running = false;
        }
    }

    @Override
    public void stopDiscover() {
        stopped = true;
    }

    @Override
    public int getStatus() {
        return running ? 1 : 0;
    }

    @Override
    public synchronized List<String> getResults() {
        return new ArrayList<>(results);
    }
}

package com.pax.smartcardmanager.aidl;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the terminal's "SmartCardServcie" (the system service behind ISmartCardManager):
 * it counts the presses of each key of the PIN pad, and the failed ones apart. pressed() is the
 * terminal's side: each key press is reported to it.
 */
public class SmartCardService extends ISmartCardManager.Stub {
    private final Map<Integer, long[]> counts = new HashMap<>();

    public synchronized void pressed(int key, boolean failed) {
        long[] c = counts.computeIfAbsent(key, k -> new long[2]);
        c[0]++;
        if (failed) {
            c[1]++;
        }
    }

    @Override
    public synchronized long getUsageCount(int key) {
        long[] c = counts.get(key);
        return c == null ? 0 : c[0];
    }

    @Override
    public synchronized long getFailCount(int key) {
        long[] c = counts.get(key);
        return c == null ? 0 : c[1];
    }
}

package com.pax.dal.impl;

import android.content.Context;

import com.pax.dal.IPedTrSys;

/**
 * The PED key-transfer system. IPedTrSys has no calls yet, so this is only the singleton Dal
 * hands out; Dal sets the context on every getPedTrSys().
 */
class PedTrSysImpl implements IPedTrSys {
    private static PedTrSysImpl instance;
    private Context context;

    private PedTrSysImpl() {
    }

    public synchronized static PedTrSysImpl getInstance() {
        if (instance == null) {
            instance = new PedTrSysImpl();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}

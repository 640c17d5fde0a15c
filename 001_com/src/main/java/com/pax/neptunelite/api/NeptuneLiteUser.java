package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.dal.impl.DALProxy;

/**
 * The library's entry: apps call NeptuneLiteUser.getInstance().getDal(context) (also by
 * reflection) and get the device access layer from DALProxy.
 */
public class NeptuneLiteUser {
    private static NeptuneLiteUser instance;

    private NeptuneLiteUser() {
    }

    public static synchronized NeptuneLiteUser getInstance() {
        if (instance == null) {
            instance = new NeptuneLiteUser();
        }
        return instance;
    }

    /**
     * The shared DAL, working with this context from now on.
     */
    public IDAL getDal(Context context) {
        return new DALProxy(context).getDal();
    }
}

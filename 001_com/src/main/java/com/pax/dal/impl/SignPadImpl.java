package com.pax.dal.impl;

import android.content.Context;

import com.pax.dal.ISignPad;

/**
 * The signature pad. ISignPad has no calls yet, so this is only the singleton Dal hands out; the
 * context from the first call is kept.
 */
class SignPadImpl implements ISignPad {
    private static SignPadImpl instance;
    private Context context;

    private SignPadImpl(Context context) {
        this.context = context;
    }

    public synchronized static SignPadImpl getInstance(Context context) {
        if (instance == null) {
            instance = new SignPadImpl(context);
        }
        return instance;
    }
}

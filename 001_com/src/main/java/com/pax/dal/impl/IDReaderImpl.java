package com.pax.dal.impl;

import android.content.Context;

import com.pax.dal.IIDReader;

/**
 * The ID-card reader. IIDReader has no calls yet, so this is only the singleton Dal hands out; the
 * context from the first call is kept.
 */
class IDReaderImpl implements IIDReader {
    private static IDReaderImpl instance;
    private Context context;

    private IDReaderImpl(Context context) {
        this.context = context;
    }

    public synchronized static IDReaderImpl getInstance(Context context) {
        if (instance == null) {
            instance = new IDReaderImpl(context);
        }
        return instance;
    }
}

package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.IccException;
import com.pax.api.IccManager;
import com.pax.dal.IIcc;
import com.pax.dal.exceptions.EIccDevException;
import com.pax.dal.exceptions.IccDevException;

/**
 * Singleton wrapper over IccManager that turns every IccException into an IccDevException via
 * DevErrorMapper.
 */
class IccImpl implements IIcc {
    private static IccImpl instance;

    private IccImpl() {
    }

    /**
     * The context is not needed by the reader; every call returns the same instance.
     */
    public static synchronized IccImpl getInstance(Context context) {
        if (instance == null) {
            instance = new IccImpl();
        }
        return instance;
    }

    /**
     * True when a card sits in the slot.
     */
    @Override
    public boolean detect(byte slot) throws IccDevException {
        try {
            return IccManager.getInstance().iccDetect(slot);
        } catch (IccException e) {
            e.printStackTrace();
            EIccDevException exception = DevErrorMapper.getInstance().toIccException(e.exceptionCode);
            throw new IccDevException(exception);
        }
    }

    /**
     * Powers the card in the slot off.
     */
    @Override
    public void close(byte slot) throws IccDevException {
        try {
            IccManager.getInstance().iccClose(slot);
        } catch (IccException e) {
            e.printStackTrace();
            EIccDevException exception = DevErrorMapper.getInstance().toIccException(e.exceptionCode);
            throw new IccDevException(exception);
        }
    }
}

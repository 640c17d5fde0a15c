/*
 * Exposes the platform AT24CxxManager through the ICardAT24Cxx interface using one lazily created,
 * shared object. Each operation follows the same path. First checkModule tests the ICC module
 * against the stored context. Next the manager call is made with the current slot. Finally any
 * AT24CxxException is replaced by an AT24CxxDevException whose code DevErrorMapper derives from
 * the manager's exceptionCode. The only state is slot and context, and every caller shares both,
 * so setContext has to come before the first operation.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.AT24CxxException;
import com.pax.api.AT24CxxManager;
import com.pax.dal.exceptions.AT24CxxDevException;
import com.pax.dal.exceptions.EAT24CxxDevException;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.memorycard.ICardAT24Cxx;

class AT24CxxCardImpl implements ICardAT24Cxx {
    /**
     * Starts at slot 0. Because the instance is shared, a setSlot call from one caller changes the
     * slot used by every later call from any caller.
     */
    private byte slot = 0x00;
    private static AT24CxxCardImpl instance;
    /**
     * Read only by checkModule. It stays null until setContext is called.
     */
    private Context context;
    private AT24CxxCardImpl() {
    }

    /**
     * Synchronized on the class, so two threads making the first call at the same time still get a
     * single instance.
     */
    public static synchronized AT24CxxCardImpl getInstance() {
        if (instance == null) {
            instance = new AT24CxxCardImpl();
        }
        return instance;
    }

    @Override
    public void setSlot(byte slot) {
        this.slot = slot;
    }
    public final void setContext(Context context){
        this.context=context;
    }
    /**
     * Called before each try block, so ERROR_DISABLED reaches the caller directly and is never
     * passed through DevErrorMapper.
     */
    private void checkModule() throws AT24CxxDevException {
        if (!ServiceUtils.isModuleEnable("ICC",context)) {
            throw new AT24CxxDevException(EAT24CxxDevException.ERROR_DISABLED);
        }
    }

    /**
     * addrbits and mode go to openAT24Cxx unchanged, with no range check here.
     */
    @Override
    public void open(int addrbits, byte mode) throws AT24CxxDevException {
        checkModule();
        try {
            AT24CxxManager.getInstance().openAT24Cxx(slot, addrbits, mode);
        } catch (AT24CxxException e) {
            e.printStackTrace();
            // Only the numeric exceptionCode carries over. The original exception is printed and
            // is not attached as a cause.
            EAT24CxxDevException code = DevErrorMapper.getInstance().toAt24CxxException(e.exceptionCode);
            throw new AT24CxxDevException(code);
        }
    }

    @Override
    public void close() throws AT24CxxDevException {
        checkModule();
        try {
            AT24CxxManager.getInstance().closeAT24Cxx(slot);
        } catch (AT24CxxException e) {
            e.printStackTrace();
            EAT24CxxDevException code = DevErrorMapper.getInstance().toAt24CxxException(e.exceptionCode);
            throw new AT24CxxDevException(code);
        }
    }

    /**
     * Returns the manager's array as given. Nothing here checks addr or len against the card size.
     */
    @Override
    public byte[] read(int addr, int len) throws AT24CxxDevException {
        checkModule();
        try {
            return AT24CxxManager.getInstance().readAT24Cxx(slot, addr, len);
        } catch (AT24CxxException e) {
            e.printStackTrace();
            EAT24CxxDevException code = DevErrorMapper.getInstance().toAt24CxxException(e.exceptionCode);
            throw new AT24CxxDevException(code);
        }
    }

    /**
     * data is written starting at addr exactly as passed. A null or empty array is not rejected
     * here.
     */
    @Override
    public void write(int addr, byte[] data) throws AT24CxxDevException {
        checkModule();
        try {
            AT24CxxManager.getInstance().writeAT24Cxx(slot, addr, data);
        } catch (AT24CxxException e) {
            e.printStackTrace();
            EAT24CxxDevException code = DevErrorMapper.getInstance().toAt24CxxException(e.exceptionCode);
            throw new AT24CxxDevException(code);
        }
    }

}

/*
 * Gives access to an SLE4442 memory card through Sle4442Manager on one stored slot. Each operation
 * checks that the "ICC" module is enabled for the stored context, calls the manager with the
 * current slot, and rethrows a Sle4442Exception as a Sle4442DevException after mapping its
 * exceptionCode through DevErrorMapper. As a single instance, it shares its slot and context with
 * all callers.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.Sle4442Exception;
import com.pax.api.Sle4442Manager;
import com.pax.dal.exceptions.Esle4442DevException;
import com.pax.dal.exceptions.Sle4442DevException;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.memorycard.ICardSle4442;

class CardSle4442Impl implements ICardSle4442 {

    private Context context;
    /**
     * Slot shared by every call; defaults to 0 until setSlot changes it.
     */
    private byte slot = 0x00;
    private static CardSle4442Impl instance;

    private CardSle4442Impl() {
    }

    public static synchronized CardSle4442Impl getInstance() {
        if (instance == null) {
            instance = new CardSle4442Impl();
        }
        return instance;
    }

    /**
     * Stored for checkModuleEnabled, which reads it before every operation.
     */
    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * A disabled "ICC" module makes every operation, close included, fail with ERROR_DISABLED
     * before the manager is reached.
     */
    private void checkModuleEnabled() throws Sle4442DevException {
        if (!ServiceUtils.isModuleEnable("ICC", context)) {
            throw new Sle4442DevException(Esle4442DevException.ERROR_DISABLED);
        }
    }

    @Override
    public void setSlot(byte slot) {
        this.slot = slot;
    }

    @Override
    public void open() throws Sle4442DevException {
        checkModuleEnabled();
        try {
            Sle4442Manager.getInstance().Sle4442Open(slot);
        } catch (Sle4442Exception e) {
            e.printStackTrace();
            // The original exception is printed, then replaced by its mapped Esle4442DevException
            // code.
            Esle4442DevException exDev = DevErrorMapper.getInstance().toSle4442Exception(e.exceptionCode);
            throw new Sle4442DevException(exDev);
        }
    }

    @Override
    public void close() throws Sle4442DevException {
        checkModuleEnabled();
        try {
            Sle4442Manager.getInstance().Sle4442Close(slot);
        } catch (Sle4442Exception e) {
            e.printStackTrace();
            Esle4442DevException exDev = DevErrorMapper.getInstance().toSle4442Exception(e.exceptionCode);
            throw new Sle4442DevException(exDev);
        }
    }

    @Override
    public byte[] reset() throws Sle4442DevException {
        checkModuleEnabled();
        try {
            // Returns the manager's bytes unchanged.
            return Sle4442Manager.getInstance().Sle4442Reset(slot);
        } catch (Sle4442Exception e) {
            e.printStackTrace();
            Esle4442DevException exDev = DevErrorMapper.getInstance().toSle4442Exception(e.exceptionCode);
            throw new Sle4442DevException(exDev);
        }
    }

    @Override
    public byte[] readMMem(int start, int length) throws Sle4442DevException {
        checkModuleEnabled();
        try {
            // Unlike the SLE4428 class, start and length are ints here; both go to the manager
            // unchanged, with no bounds check.
            return Sle4442Manager.getInstance().Sle4442ReadMMem(slot, start, length);
        } catch (Sle4442Exception e) {
            e.printStackTrace();
            Esle4442DevException exDev = DevErrorMapper.getInstance().toSle4442Exception(e.exceptionCode);
            throw new Sle4442DevException(exDev);
        }
    }

    @Override
    public void writeMMem(int start, int length, byte[] writeData) throws Sle4442DevException {
        checkModuleEnabled();
        try {
            // length and writeData are passed separately and are not checked against each other
            // here.
            Sle4442Manager.getInstance().Sle4442WriteMMem(slot, start, length, writeData);
        } catch (Sle4442Exception e) {
            e.printStackTrace();
            Esle4442DevException exDev = DevErrorMapper.getInstance().toSle4442Exception(e.exceptionCode);
            throw new Sle4442DevException(exDev);
        }
    }

    @Override
    public byte[] readProMMem() throws Sle4442DevException {
        checkModuleEnabled();
        try {
            // Takes no range and returns whatever the manager reports.
            return Sle4442Manager.getInstance().Sle4442ReadProMMem(slot);
        } catch (Sle4442Exception e) {
            e.printStackTrace();
            Esle4442DevException exDev = DevErrorMapper.getInstance().toSle4442Exception(e.exceptionCode);
            throw new Sle4442DevException(exDev);
        }
    }

    @Override
    public void writeProMMem(int start, int length, byte[] writeData) throws Sle4442DevException {
        checkModuleEnabled();
        try {
            // start, length and writeData are passed through unchanged.
            Sle4442Manager.getInstance().Sle4442WriteProMMem(slot, start, length, writeData);
        } catch (Sle4442Exception e) {
            e.printStackTrace();
            Esle4442DevException exDev = DevErrorMapper.getInstance().toSle4442Exception(e.exceptionCode);
            throw new Sle4442DevException(exDev);
        }
    }

    @Override
    public void verifySc(byte[] pin) throws Sle4442DevException {
        checkModuleEnabled();
        try {
            // The pin array is passed as given; a rejection comes back as a mapped
            // Sle4442DevException.
            Sle4442Manager.getInstance().Sle4442VerifySc(slot, pin);
        } catch (Sle4442Exception e) {
            e.printStackTrace();
            Esle4442DevException exDev = DevErrorMapper.getInstance().toSle4442Exception(e.exceptionCode);
            throw new Sle4442DevException(exDev);
        }
    }

    @Override
    public void updateSc(byte[] pwd) throws Sle4442DevException {
        checkModuleEnabled();
        try {
            // The new value is passed through unchanged, with no length check here.
            Sle4442Manager.getInstance().Sle4442UpdateSc(slot, pwd);
        } catch (Sle4442Exception e) {
            e.printStackTrace();
            Esle4442DevException exDev = DevErrorMapper.getInstance().toSle4442Exception(e.exceptionCode);
            throw new Sle4442DevException(exDev);
        }
    }
}

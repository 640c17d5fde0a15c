/*
 * Gives access to an SLE4428 memory card through Sle4428Manager on one stored slot. Every
 * operation first checks that the "ICC" module is enabled for the stored context, then calls the
 * manager with the current slot. It turns a Sle4428Exception into a Sle4428DevException by mapping
 * its exceptionCode through DevErrorMapper. The single instance shares its slot and context with
 * all callers, so setContext and setSlot affect every later call.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.Sle4428Exception;
import com.pax.api.Sle4428Manager;
import com.pax.dal.exceptions.ESle4428DevException;
import com.pax.dal.exceptions.Sle4428DevException;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.memorycard.ICardSle4428;

class CardSle4428Impl implements ICardSle4428 {

    private Context context;
    /**
     * Slot used by every manager call; starts at 0 and changes only through setSlot.
     */
    private byte slot = 0x00;
    private static CardSle4428Impl instance;

    private CardSle4428Impl() {
    }

    /**
     * Takes no context; callers supply one through setContext, which checkModuleEnabled reads.
     */
    public static synchronized CardSle4428Impl getInstance() {
        if (instance == null) {
            instance = new CardSle4428Impl();
        }
        return instance;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Throws ERROR_DISABLED before any manager call when the "ICC" module is off, so even close
     * fails in that state.
     */
    private void checkModuleEnabled() throws Sle4428DevException {
        if (!ServiceUtils.isModuleEnable("ICC", context)) {
            throw new Sle4428DevException(ESle4428DevException.ERROR_DISABLED);
        }
    }

    @Override
    public void setSlot(byte slot) {
        // No range check here; the value is used as given by the next call.
        this.slot = slot;
    }

    @Override
    public void open() throws Sle4428DevException {
        checkModuleEnabled();
        try {
            Sle4428Manager.getInstance().Sle4428Open(slot);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            // The manager's exceptionCode is mapped to an ESle4428DevException; the original
            // exception is printed, then replaced.
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public void close() throws Sle4428DevException {
        checkModuleEnabled();
        try {
            Sle4428Manager.getInstance().Sle4428Close(slot);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public byte[] reset() throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // Returns the manager's bytes unchanged.
            return Sle4428Manager.getInstance().Sle4428Reset(slot);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public byte[] iccInit() throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // Returns the manager's bytes unchanged; no card presence check is made here.
            return Sle4428Manager.getInstance().Sle4428IccInit(slot);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public byte[] readWithoutPB(short start, short length) throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // start and length go to the manager unchanged as shorts, with no bounds check here.
            return Sle4428Manager.getInstance().Sle4428ReadWithoutPB(slot, start, length);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public byte[] readWithPB(short start, short length) throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // Same arguments and checks as readWithoutPB; only the manager call differs.
            return Sle4428Manager.getInstance().Sle4428ReadWithPB(slot, start, length);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public byte readPinCounter() throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // Returns the single byte reported by the manager.
            return Sle4428Manager.getInstance().Sle4428ReadPinCounter(slot);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public void editPinCounter(byte value) throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // The value is passed through unchanged, with no range check here.
            Sle4428Manager.getInstance().Sle4428EditPinCounter(slot, value);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public void verifyPin(byte[] pin) throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // The pin array goes to the manager as given; its length is not checked here, and a
            // rejected pin comes back as a mapped Sle4428DevException.
            Sle4428Manager.getInstance().Sle4428VerifyPin(slot, pin);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public void editPin(byte[] pin) throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // The new pin is passed through unchanged.
            Sle4428Manager.getInstance().Sle4428EditPin(slot, pin);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public void writeWithoutPB(short start, short length, byte[] writeData) throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // length and writeData are passed separately and are not checked against each other
            // here.
            Sle4428Manager.getInstance().Sle4428WriteWithoutPB(slot, start, length, writeData);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public void writeWithPB(short start, short length, byte[] writeData) throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // Same argument handling as writeWithoutPB; only the manager call differs.
            Sle4428Manager.getInstance().Sle4428WriteWithPB(slot, start, length, writeData);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

    @Override
    public void setPB(short start, short length, byte[] protBit) throws Sle4428DevException {
        checkModuleEnabled();
        try {
            // start, length and protBit go to the manager unchanged.
            Sle4428Manager.getInstance().Sle4428SetPB(slot, start, length, protBit);
        } catch (Sle4428Exception e) {
            e.printStackTrace();
            ESle4428DevException exDev = DevErrorMapper.getInstance().toSle4428Exception(e.exceptionCode);
            throw new Sle4428DevException(exDev);
        }
    }

}

/*
 * Routes ICardAT88SC102 calls to the platform AT88SC102Manager through a single lazily created
 * object. Every operation runs the same three steps. checkModule tests the ICC module against the
 * stored context, then the manager method of matching name is called with the current slot and the
 * caller's arguments unchanged. Finally an AT88SC102Exception is turned into an
 * AT88SC102DevException whose code DevErrorMapper derives from its exceptionCode. All callers of
 * getInstance share the slot and context fields. Every operation reads context, so setContext
 * comes before the first one.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.AT88SC102Exception;
import com.pax.api.AT88SC102Manager;
import com.pax.dal.exceptions.AT88SC102DevException;
import com.pax.dal.exceptions.EAT88SC102DevException;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.memorycard.ICardAT88SC102;

class AT88SC102CardImpl implements ICardAT88SC102 {
    /**
     * Defaults to slot 0 until setSlot is called. Each method reads it at call time, so changing
     * it between two calls sends the later call to another slot.
     */
    private byte slot = 0x00;
    private static AT88SC102CardImpl instance;
    /**
     * Used only by checkModule to ask whether the ICC module is enabled.
     */
    private Context context;
    private AT88SC102CardImpl() {
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one instance. Later
     * calls just return the stored one.
     */
    public static synchronized AT88SC102CardImpl getInstance() {

        if (instance == null) {
            instance = new AT88SC102CardImpl();
        }
        return instance;
    }
    /**
     * Neither synchronized nor null-checked. The last value set applies to every caller.
     */
    public final void setContext(Context context){
        this.context=context;
    }

    /**
     * Thrown outside the try blocks, so ERROR_DISABLED is not mapped and reaches the caller as is.
     */
    private void checkModule() throws AT88SC102DevException {
        if (!ServiceUtils.isModuleEnable("ICC",context)) {
            throw new AT88SC102DevException(EAT88SC102DevException.ERROR_DISABLED);
        }
    }
    /**
     * Takes effect from the next call of any method. No validation is done on the value.
     */
    @Override
    public void setSlot(byte slot) {
        this.slot = slot;
    }

    /**
     * Returns nothing, so success shows only as the absence of an exception.
     */
    @Override
    public void powerOn() throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102PowerOn(slot);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            // The stack trace is printed, then only exceptionCode survives into the thrown
            // exception. The original AT88SC102Exception is not kept as its cause.
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * Calls AT88SC102Reset on the current slot. This class does not track power state, so call
     * order between powerOn, reset and powerOff is left to the manager.
     */
    @Override
    public void reset() throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102Reset(slot);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    @Override
    public void powerOff() throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102PowerOff(slot);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * Returns the array from AT88SC102ReadString untouched. offset and len are not bounds-checked
     * here, so an out-of-range request is left to the manager to reject.
     */
    @Override
    public byte[] readString(int offset, int len) throws AT88SC102DevException {
        checkModule();
        try {
            return AT88SC102Manager.getInstance().AT88SC102ReadString(slot, offset, len);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * passwd is handed over as given. A null or empty array is not rejected here, and any mismatch
     * the manager reports arrives as the mapped exception.
     */
    @Override
    public void verifySC(byte[] passwd) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102VerifySC(slot, passwd);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * newpasswd is passed on unchanged to AT88SC102UpdateSC. No length check is done at this
     * level.
     */
    @Override
    public void updateSC(byte[] newpasswd) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102UpdateSC(slot, newpasswd);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * Each write method that takes a byte array works the same way: the bits array goes unchanged
     * to the manager call of the same name, preceded by the slot.
     */
    @Override
    public void writeIZ(byte[] izbits) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102WriteIZ(slot, izbits);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    @Override
    public void writeCPZ(byte[] cpzbits) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102WriteCPZ(slot, cpzbits);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    @Override
    public void writeEZ1(byte[] ez1bits) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102WriteEZ1(slot, ez1bits);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    @Override
    public void writeEZ2(byte[] ez2bits) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102WriteEZ2(slot, ez2bits);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * Same pattern as the other array writes, routed to AT88SC102WriteEC2.
     */
    @Override
    public void writeEC2(byte[] ec2bits) throws AT88SC102DevException {
        checkModule();
        try {

            AT88SC102Manager.getInstance().AT88SC102WriteEC2(slot, ec2bits);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * Routes mtzbits to AT88SC102WriteMTZ with the current slot.
     */
    @Override
    public void writeMTZ(byte[] mtzbits) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102WriteMTZ(slot, mtzbits);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * data stays an int and is passed without narrowing or a range check.
     */
    @Override
    public void blockErWrite(int data) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102BlockErWrite(slot, data);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * Like blockErWrite, it passes its int argument through unchanged, here to AT88SC102FusePGM.
     */
    @Override
    public void fusePGM(int data) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102FusePGM(slot, data);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * Passes ic and addr to the manager in that order, after the slot.
     */
    @Override
    public void writeAZSL1(int ic, int addr, byte[] azsl1bits) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102WriteAZSL1(slot, ic, addr, azsl1bits);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * Takes addr and bits like writeAZSL2 but no ic argument.
     */
    @Override
    public void eraseAZSL2(int addr, byte[] azsl2bits) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102EraseAZSL2(slot, addr, azsl2bits);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

    /**
     * Same argument shape as writeAZSL1 but routed to AT88SC102WriteAZSL2.
     */
    @Override
    public void writeAZSL2(int ic, int addr, byte[] azsl2bits) throws AT88SC102DevException {
        checkModule();
        try {
            AT88SC102Manager.getInstance().AT88SC102WriteAZSL2(slot, ic, addr, azsl2bits);
        } catch (AT88SC102Exception e) {
            e.printStackTrace();
            EAT88SC102DevException code = DevErrorMapper.getInstance().toAt88sc102Exception(e.exceptionCode);
            throw new AT88SC102DevException(code);
        }
    }

}

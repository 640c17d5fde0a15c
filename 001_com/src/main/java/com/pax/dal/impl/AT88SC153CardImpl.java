/*
 * Adapts the platform AT88SC153Manager to ICardAT88SC153 through one lazily built shared object.
 * Every public operation first runs checkModule against the stored context. It then forwards to
 * the manager with the current slot, unless it is cryptoF2_153, which needs no slot. An
 * AT88SC153Exception is replaced by an AT88SC153DevException whose code DevErrorMapper takes from
 * exceptionCode. Callers share slot and context, and setContext has to come before any operation.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.AT88SC153Exception;
import com.pax.api.AT88SC153Manager;
import com.pax.dal.entity.QInfo;
import com.pax.dal.exceptions.AT88SC153DevException;
import com.pax.dal.exceptions.EAT88SC153DevException;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.memorycard.ICardAT88SC153;

class AT88SC153CardImpl implements ICardAT88SC153 {
    /**
     * Starts at 0. setSlot changes it for every holder of the instance, and each method reads it
     * at call time.
     */
    private byte slot = 0x00;
    private static AT88SC153CardImpl instance;
    /**
     * Only checkModule reads it. It is null until setContext runs.
     */
    private Context context;
    private AT88SC153CardImpl() {
    }
    /**
     * Synchronized so that racing first calls still yield exactly one instance.
     */
    public static synchronized AT88SC153CardImpl getInstance() {
        if (instance == null) {
            instance = new AT88SC153CardImpl();
        }
        return instance;
    }
    public final void setContext(Context context){
        this.context=context;
    }
    /**
     * Runs outside the try blocks, so a disabled module gives ERROR_DISABLED without going through
     * DevErrorMapper.
     */
    private void checkModule() throws AT88SC153DevException {
        if (!ServiceUtils.isModuleEnable("ICC",context)) {
            throw new AT88SC153DevException(EAT88SC153DevException.ERROR_DISABLED);
        }
    }

    /**
     * Stores iccNo with no validation. It applies to the next call of any method.
     */
    @Override
    public void setSlot(byte iccNo) {
        slot = iccNo;
    }

    /**
     * Returns whatever byte array openAT88SC153 produces for the slot. This class does not record
     * whether the card is open.
     */
    @Override
    public byte[] open() throws AT88SC153DevException {
        checkModule();
        try {
            return AT88SC153Manager.getInstance().openAT88SC153(slot);
        } catch (AT88SC153Exception e) {
            e.printStackTrace();
            // Only the numeric code is carried into the new exception. The printed original is not
            // chained as a cause.
            EAT88SC153DevException code = DevErrorMapper.getInstance().toAt88sc153Exception(e.exceptionCode);
            throw new AT88SC153DevException(code);
        }
    }

    @Override
    public void close() throws AT88SC153DevException {
        checkModule();
        try {
            AT88SC153Manager.getInstance().closeAT88SC153(slot);
        } catch (AT88SC153Exception e) {
            e.printStackTrace();
            EAT88SC153DevException code = DevErrorMapper.getInstance().toAt88sc153Exception(e.exceptionCode);
            throw new AT88SC153DevException(code);
        }
    }

    /**
     * ROM is passed through as the second manager argument, and offset and len follow unchecked.
     */
    @Override
    public byte[] readEEPROM(byte ROM, int offset, int len) throws AT88SC153DevException {
        checkModule();
        try {
            return AT88SC153Manager.getInstance().readAT88SC153EEPROM(slot, ROM, offset, len);
        } catch (AT88SC153Exception e) {
            e.printStackTrace();
            EAT88SC153DevException code = DevErrorMapper.getInstance().toAt88sc153Exception(e.exceptionCode);
            throw new AT88SC153DevException(code);
        }
    }

    /**
     * Writes data starting at offset in the ROM given. A null or empty data array is not rejected
     * here.
     */
    @Override
    public void progEEPROM(byte ROM, int offset, byte[] data) throws AT88SC153DevException {
        checkModule();
        try {
            AT88SC153Manager.getInstance().progAT88SC153EEPROM(slot, ROM, offset, data);
        } catch (AT88SC153Exception e) {
            e.printStackTrace();
            EAT88SC153DevException code = DevErrorMapper.getInstance().toAt88sc153Exception(e.exceptionCode);
            throw new AT88SC153DevException(code);
        }
    }

    /**
     * offset, len and data are forwarded as given. This method does not check that len matches
     * data.length.
     */
    @Override
    public void verifySC(int offset, int len, byte[] data) throws AT88SC153DevException {
        checkModule();
        try {
            AT88SC153Manager.getInstance().verifyAT88SC153SC(slot, offset, len, data);
        } catch (AT88SC153Exception e) {
            e.printStackTrace();
            EAT88SC153DevException code = DevErrorMapper.getInstance().toAt88sc153Exception(e.exceptionCode);
            throw new AT88SC153DevException(code);
        }
    }

    /**
     * Sends data to initAT88SC153ATH. verifyAuth uses the separate verifyAT88SC153ATH call and
     * keeps no state here between the two.
     */
    @Override
    public void initAuth(byte[] data) throws AT88SC153DevException {
        checkModule();
        try {
            AT88SC153Manager.getInstance().initAT88SC153ATH(slot, data);
        } catch (AT88SC153Exception e) {
            e.printStackTrace();
            EAT88SC153DevException code = DevErrorMapper.getInstance().toAt88sc153Exception(e.exceptionCode);
            throw new AT88SC153DevException(code);
        }
    }

    @Override
    public void verifyAuth(byte[] data) throws AT88SC153DevException {
        checkModule();
        try {
            AT88SC153Manager.getInstance().verifyAT88SC153ATH(slot, data);
        } catch (AT88SC153Exception e) {
            e.printStackTrace();
            EAT88SC153DevException code = DevErrorMapper.getInstance().toAt88sc153Exception(e.exceptionCode);
            throw new AT88SC153DevException(code);
        }
    }

    /**
     * Returns the single byte from readAT88SC153FS unchanged.
     */
    @Override
    public byte readFuse() throws AT88SC153DevException {
        checkModule();
        try {
            return AT88SC153Manager.getInstance().readAT88SC153FS(slot);
        } catch (AT88SC153Exception e) {
            e.printStackTrace();
            EAT88SC153DevException code = DevErrorMapper.getInstance().toAt88sc153Exception(e.exceptionCode);
            throw new AT88SC153DevException(code);
        }
    }

    /**
     * Unlike the 1608 variant, this takes the byte to program and passes it on.
     */
    @Override
    public void progFuse(byte data) throws AT88SC153DevException {
        checkModule();
        try {
            AT88SC153Manager.getInstance().progAT88SC153FS(slot, data);
        } catch (AT88SC153Exception e) {
            e.printStackTrace();
            EAT88SC153DevException code = DevErrorMapper.getInstance().toAt88sc153Exception(e.exceptionCode);
            throw new AT88SC153DevException(code);
        }
    }

    /**
     * Does not use slot. It still requires the module check, then builds a new entity QInfo and
     * assigns it the Q1 and Q2 values from the manager's own QInfo result.
     */
    @Override
    public com.pax.dal.entity.QInfo cryptoF2_153(byte[] challenge, byte[] Q3, byte[] rand) throws AT88SC153DevException {
        checkModule();
        try {
            AT88SC153Manager.QInfo managerInfo = com.pax.api.AT88SC153Manager.getInstance().cryptoF2_153(challenge, Q3, rand);
            com.pax.dal.entity.QInfo qInfo = new com.pax.dal.entity.QInfo();
            qInfo.setQ1(managerInfo.Q1);
            qInfo.setQ2(managerInfo.Q2);
            return qInfo;
        } catch (AT88SC153Exception e) {
            e.printStackTrace();
            EAT88SC153DevException code = DevErrorMapper.getInstance().toAt88sc153Exception(e.exceptionCode);
            throw new AT88SC153DevException(code);
        }
    }

}

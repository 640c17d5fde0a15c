/*
 * Connects ICardAT88SC1608 to the platform AT88SC1608Manager through a single lazily created
 * instance. Each operation calls checkModule with the stored context. It then calls the manager
 * with the current slot and arguments as given; cryptoF2 has no slot argument. Any
 * AT88SC1608Exception is converted into an AT88SC1608DevException using DevErrorMapper on its
 * exceptionCode. slot and context are shared by everyone holding the instance, so setContext has
 * to run before the first operation and a setSlot call affects all callers.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.AT88SC1608Exception;
import com.pax.api.AT88SC1608Manager;
import com.pax.dal.entity.QInfo;
import com.pax.dal.exceptions.AT88SC1608DevException;
import com.pax.dal.exceptions.EAT88SC1608DevException;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.memorycard.ICardAT88SC1608;

class AT88SC1608CardImpl implements ICardAT88SC1608 {
    /**
     * Slot 0 is used until setSlot is called. The value is read afresh by every method.
     */
    private byte slot = 0x00;
    private static AT88SC1608CardImpl instance;
    /**
     * Consulted only by checkModule.
     */
    private Context context;
    private AT88SC1608CardImpl() {
    }
    /**
     * Class-level synchronization ensures concurrent first calls still produce one instance.
     */
    public static synchronized AT88SC1608CardImpl getInstance() {
        if (instance == null) {
            instance = new AT88SC1608CardImpl();
        }
        return instance;
    }
    public final void setContext(Context context){
        this.context=context;
    }

    /**
     * Throws ERROR_DISABLED before any try block, so this code never passes through
     * DevErrorMapper.
     */
    private void checkModule() throws AT88SC1608DevException {
        if (!ServiceUtils.isModuleEnable("ICC",context)) {
            throw new AT88SC1608DevException(EAT88SC1608DevException.ERROR_DISABLED);
        }
    }

    /**
     * Stores iccNo without checks. The change applies to subsequent calls by any caller.
     */
    @Override
    public void setSlot(byte iccNo) {
        slot = iccNo;
    }

    /**
     * Returns the byte array from openAT88SC1608 unchanged. No open or closed state is tracked
     * here.
     */
    @Override
    public byte[] open() throws AT88SC1608DevException {
        checkModule();
        try {
            return AT88SC1608Manager.getInstance().openAT88SC1608(slot);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            // Only exceptionCode survives the conversion. The original exception is printed but
            // not set as a cause.
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    @Override
    public void close() throws AT88SC1608DevException {
        checkModule();
        try {
            AT88SC1608Manager.getInstance().closeAT88SC1608(slot);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    /**
     * data is an int passed unchanged to setAT88SC1608UZA. Nothing here checks its range.
     */
    @Override
    public void setUserZone(int data) throws AT88SC1608DevException {
        checkModule();
        try {
            AT88SC1608Manager.getInstance().setAT88SC1608UZA(slot, data);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    /**
     * Returns the manager's array for offset and len untouched. Bounds are left to the manager.
     */
    @Override
    public byte[] readUserZone(int offset, int len) throws AT88SC1608DevException {
        checkModule();
        try {
            return AT88SC1608Manager.getInstance().readAT88SC1608UZ(slot, offset, len);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    /**
     * Writes data starting at offset through progAT88SC1608UZ. A null or empty array is not
     * rejected here.
     */
    @Override
    public void progUserZone(int offset, byte[] data) throws AT88SC1608DevException {
        checkModule();
        try {
            AT88SC1608Manager.getInstance().progAT88SC1608UZ(slot, offset, data);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    /**
     * Same shape as readUserZone but routed to readAT88SC1608CZ.
     */
    @Override
    public byte[] readConfigZone(int offset, int len) throws AT88SC1608DevException {
        checkModule();
        try {
            return AT88SC1608Manager.getInstance().readAT88SC1608CZ(slot, offset, len);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    /**
     * Same shape as progUserZone but routed to progAT88SC1608CZ.
     */
    @Override
    public void progConfigZone(int offset, byte[] data) throws AT88SC1608DevException {
        checkModule();
        try {
            AT88SC1608Manager.getInstance().progAT88SC1608CZ(slot, offset, data);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    /**
     * offset, len and data go to verifyAT88SC1608SC as given. len is not compared with data.length
     * here.
     */
    @Override
    public void verifySC(int offset, int len, byte[] data) throws AT88SC1608DevException {
        checkModule();
        try {
            AT88SC1608Manager.getInstance().verifyAT88SC1608SC(slot, offset, len, data);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    /**
     * Calls initAT88SC1608ATH with data. verifyAuth goes through verifyAT88SC1608ATH, and no state
     * is held here between the two.
     */
    @Override
    public void initAuth(byte[] data) throws AT88SC1608DevException {
        checkModule();
        try {
            AT88SC1608Manager.getInstance().initAT88SC1608ATH(slot, data);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    @Override
    public void verifyAuth(byte[] data) throws AT88SC1608DevException {
        checkModule();
        try {
            AT88SC1608Manager.getInstance().verifyAT88SC1608ATH(slot, data);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    /**
     * Returns the single byte from readAT88SC1608FS as is.
     */
    @Override
    public byte readFuse() throws AT88SC1608DevException {
        checkModule();
        try {
            return AT88SC1608Manager.getInstance().readAT88SC1608FS(slot);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    /**
     * Takes no value, unlike the 153 variant. Only the slot is passed to progAT88SC1608FS.
     */
    @Override
    public void progFuse() throws AT88SC1608DevException {
        checkModule();
        try {
            AT88SC1608Manager.getInstance().progAT88SC1608FS(slot);
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }

    /**
     * Does not use slot, but still passes the module check. The entity QInfo is allocated before
     * the manager call, so when cryptoF2 throws, that object is simply discarded. On success its
     * Q1 and Q2 are assigned from the manager result.
     */
    @Override
    public com.pax.dal.entity.QInfo cryptoF2(byte[] challenge, byte[] Q3, byte[] rand) throws AT88SC1608DevException {
        checkModule();
        try {
            QInfo qInfo = new QInfo();
            AT88SC1608Manager.QInfo managerInfo = com.pax.api.AT88SC1608Manager.getInstance().cryptoF2(challenge, Q3, rand);
            qInfo.setQ1(managerInfo.Q1);
            qInfo.setQ2(managerInfo.Q2);
            return qInfo;
        } catch (AT88SC1608Exception e) {
            e.printStackTrace();
            EAT88SC1608DevException code = DevErrorMapper.getInstance().toAt88sc1608Exception(e.exceptionCode);
            throw new AT88SC1608DevException(code);
        }
    }
}

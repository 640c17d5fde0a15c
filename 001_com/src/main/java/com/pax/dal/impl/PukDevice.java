/*
 * Wraps the public-key storage calls of PukManager behind IPuk. Keys are written and read by an
 * index byte, the lower layer's PukInfo is copied into this layer's PukInfo, and each PukException
 * is mapped through DevErrorMapper to a PukDevException. Unlike the PICC device, no module-enabled
 * check is made.
 */
package com.pax.dal.impl;

import com.pax.api.PukException;
import com.pax.api.PukManager;
import com.pax.dal.IPuk;
import com.pax.dal.entity.PukInfo;
import com.pax.dal.exceptions.EPukDevException;
import com.pax.dal.exceptions.PukDevException;

class PukDevice implements IPuk {
    private static PukDevice instance;

    private PukDevice() {
    }

    public synchronized static PukDevice getInstance() {
        if (instance == null) {
            instance = new PukDevice();
        }
        return instance;
    }

    public void writePuk(byte keyIdx, byte[] puk) throws PukDevException {
        try {
            PukManager.getInstance().writePuk(keyIdx, puk);
        } catch (PukException e) {
            e.printStackTrace();
            EPukDevException exception = DevErrorMapper.getInstance().toPukException(e.exceptionCode);
            throw new PukDevException(exception);
        }
    }

    /**
     * Copies only the public key and the signature info into a new entity object.
     */
    public PukInfo readPuk(byte keyIdx) throws PukDevException {
        try {
            PukManager.PukInfo pukInfo = PukManager.getInstance().readPuk(keyIdx);
            PukInfo puk = new PukInfo();
            puk.setPubKey(pukInfo.pubKey);
            puk.setSigInfo(pukInfo.sigInfo);
            return puk;
        } catch (PukException e) {
            e.printStackTrace();
            EPukDevException exception = DevErrorMapper.getInstance().toPukException(e.exceptionCode);
            throw new PukDevException(exception);
        }
    }
}

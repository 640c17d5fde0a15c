/*
 * Writes and reads a puk by byte key index, and failures throw PukDevException.
 */
package com.pax.dal;

import com.pax.dal.entity.PukInfo;
import com.pax.dal.exceptions.PukDevException;

public interface IPuk {
    void writePuk(byte keyIdx, byte[] puk) throws PukDevException;

    PukInfo readPuk(byte keyIdx) throws PukDevException;
}

/*
 * Declares SLE4442 calls that take an int slot first, and each throws Sle4442DevException. The
 * reads return byte arrays. sle4442ReadMMem and both write calls take an offset and a length,
 * while sle4442ReadProMMem takes only the slot.
 */
package com.pax.dal;

import com.pax.dal.exceptions.Sle4442DevException;

public interface ISle4442 {
    void sle4442Close(int slot) throws Sle4442DevException;

    void sle4442Open(int slot) throws Sle4442DevException;

    byte[] sle4442ReadMMem(int slot, int offset, int len) throws Sle4442DevException;

    byte[] sle4442ReadProMMem(int slot) throws Sle4442DevException;

    byte[] sle4442Reset(int slot) throws Sle4442DevException;

    void sle4442UpdateSc(int slot, byte[] inData) throws Sle4442DevException;

    void sle4442VerifySc(int slot, byte[] inData) throws Sle4442DevException;

    void sle4442WriteMMem(int slot, int offset, int len, byte[] inData) throws Sle4442DevException;

    void sle4442WriteProMMem(int slot, int offset, int len, byte[] inData) throws Sle4442DevException;
}

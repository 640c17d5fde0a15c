/*
 * Declares the calls for an SLE4442 card in a chosen slot: open, close and reset, reads and writes
 * of MMem and ProMMem by start and length, and verifySc and updateSc with a byte array. Every call
 * except setSlot may throw Sle4442DevException.
 */
package com.pax.dal.memorycard;

import com.pax.dal.exceptions.Sle4442DevException;

public interface ICardSle4442 {
    void close() throws Sle4442DevException;

    void open() throws Sle4442DevException;

    byte[] readMMem(int start, int length) throws Sle4442DevException;

    byte[] readProMMem() throws Sle4442DevException;

    byte[] reset() throws Sle4442DevException;

    void setSlot(byte slot);

    void updateSc(byte[] pwd) throws Sle4442DevException;

    void verifySc(byte[] pin) throws Sle4442DevException;

    void writeMMem(int start, int length, byte[] writeData) throws Sle4442DevException;

    void writeProMMem(int start, int length, byte[] writeData) throws Sle4442DevException;
}

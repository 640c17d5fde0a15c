/*
 * Detects a card in a slot, or closes the slot; the slot is given as a byte.
 */
package com.pax.dal;

import com.pax.dal.exceptions.IccDevException;

public interface IIcc {
    void close(byte slot) throws IccDevException;

    boolean detect(byte slot) throws IccDevException;
}

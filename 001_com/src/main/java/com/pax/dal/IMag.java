/*
 * Declares open, isSwiped, read returning TrackData, reset and close, and every one of them may
 * throw MagDevException.
 */
package com.pax.dal;

import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.MagDevException;

public interface IMag {
    void close() throws MagDevException;

    boolean isSwiped() throws MagDevException;

    void open() throws MagDevException;

    TrackData read() throws MagDevException;

    void reset() throws MagDevException;
}

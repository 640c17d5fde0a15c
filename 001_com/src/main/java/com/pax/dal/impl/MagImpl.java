/*
 * Each IMag call forwards to one CardReaderNative function. Both failure paths, a nonzero return
 * and an IOException, end in the same DevErrorMapper lookup, so callers only see MagDevException.
 * The instance is shared, and setContext() only stores the given context.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.BaseException;
import com.pax.dal.IMag;
import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.EMagDevException;
import com.pax.dal.exceptions.MagDevException;

import java.io.IOException;

import pax.util.CardReaderNative;

/**
 * Singleton over the magnetic stripe reader's native calls. A nonzero result, or an IOException
 * (its message read as a code), becomes a MagDevException via DevErrorMapper.
 */
class MagImpl implements IMag {
    private static MagImpl instance;
    private Context context;

    private MagImpl() {
    }

    public static synchronized MagImpl getInstance() {
        if (instance == null) {
            instance = new MagImpl();
        }
        return instance;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Zero means success; any other value, positive or negative, is mapped and thrown.
     */
    private static void check(int ret) throws MagDevException {
        if (ret != 0) {
            EMagDevException exception = DevErrorMapper.getInstance().toMagException(ret);
            throw new MagDevException(exception);
        }
    }

    private static MagDevException toDevException(IOException e) {
        e.printStackTrace();
        // searchMessage turns the message into a code, which then goes through the same mapping as
        // check().
        return new MagDevException(DevErrorMapper.getInstance().toMagException(BaseException.searchMessage(e.getMessage())));
    }

    @Override
    public void open() throws MagDevException {
        try {
            check(CardReaderNative.MagOpen());
        } catch (IOException e) {
            throw toDevException(e);
        }
    }

    @Override
    public void close() throws MagDevException {
        try {
            check(CardReaderNative.MagClose());
        } catch (IOException e) {
            throw toDevException(e);
        }
    }

    /**
     * Drops a swipe that has not been read yet.
     */
    @Override
    public void reset() throws MagDevException {
        try {
            check(CardReaderNative.MagReset());
        } catch (IOException e) {
            throw toDevException(e);
        }
    }

    @Override
    public boolean isSwiped() throws MagDevException {
        try {
            // Only a return of 1 counts as swiped; any other value gives false without an
            // exception.
            return CardReaderNative.MagSwiped() == 1;
        } catch (IOException e) {
            throw toDevException(e);
        }
    }

    /**
     * The tracks of the last swipe; a track that was not read is "".
     */
    @Override
    public TrackData read() throws MagDevException {
        // MagRead fills indexes 0 to 2 with tracks 1 to 3.
        String[] tracks = new String[3];
        try {
            check(CardReaderNative.MagRead(tracks));
        } catch (IOException e) {
            throw toDevException(e);
        }
        // The TrackData is built only after check() passes, so a failed read never returns partial
        // tracks.
        TrackData trackData = new TrackData();
        trackData.setTrack1(tracks[0]);
        trackData.setTrack2(tracks[1]);
        trackData.setTrack3(tracks[2]);
        return trackData;
    }
}

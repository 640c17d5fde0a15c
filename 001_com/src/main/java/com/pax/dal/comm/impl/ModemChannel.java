/*
 * Stands in as a modem channel with nothing to switch: enable and disable do nothing, and
 * isEnabled always reports true, so callers of getChannel(MODEM) always see it as ready.
 */
package com.pax.dal.comm.impl;

import android.content.Context;

import com.pax.dal.IChannel;
import com.pax.dal.exceptions.ChannelException;

class ModemChannel implements IChannel {
    private Context context;

    private static ModemChannel instance;

    public static ModemChannel getInstance(Context context) {
        if (instance == null)
            instance = new ModemChannel(context);
        return instance;
    }

    private ModemChannel(Context context) {
        this.context = context;
    }


    @Override
    public void enable() throws ChannelException {

    }

    public void disable() throws ChannelException {

    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}

/*
 * Turns the device's default Bluetooth adapter on and off and reports whether it is on, behind the
 * common channel interface. A missing adapter makes enable and disable throw and makes isEnabled
 * return false. One instance is shared, and each call looks up the adapter again rather than
 * keeping it.
 */
package com.pax.dal.comm.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.pax.dal.IChannel;
import com.pax.dal.exceptions.ChannelException;
import com.pax.dal.exceptions.EChannelException;
import com.pax.dal.impl.utils.AppLog;

class BluetoothChannel implements IChannel {
    private Context context;

    private static BluetoothChannel instance;

    /**
     * Creates the shared instance on first use. The context from that first call is kept, and the
     * argument of any later call is ignored.
     */
    public static BluetoothChannel getInstance(Context context) {
        if (instance == null)
            instance = new BluetoothChannel(context);
        return instance;
    }

    private BluetoothChannel(Context context) {
        this.context = context;
    }

    @Override
    public void enable() throws ChannelException {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (bluetoothAdapter == null) {
            AppLog.dald("ChannelBluetooth", "No bluetooth adapter found");
            throw new ChannelException(EChannelException.CHANNEL_ERR_ENABLE);
        }
        // The adapter is asked to turn on only when it is off, so enabling an adapter that is
        // already on succeeds without any call. The platform's enable only starts the switch, so
        // isEnabled can still read false just after this returns.
        boolean failed = !bluetoothAdapter.isEnabled()
                && !bluetoothAdapter
                .enable();
        if (failed) {
            AppLog.dald("ChannelBluetooth", "Bluetooth adapter enable failed");
            throw new ChannelException(EChannelException.CHANNEL_ERR_ENABLE);
        }
    }

    public void disable() throws ChannelException {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        boolean failed = bluetoothAdapter == null || !bluetoothAdapter
                .disable();
        if (failed) {
            AppLog.dald("ChannelBluetooth", "Bluetooth adapter disable failed");
            throw new ChannelException(EChannelException.CHANNEL_ERR_DISABLE);
        }
    }

    @Override
    public boolean isEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}

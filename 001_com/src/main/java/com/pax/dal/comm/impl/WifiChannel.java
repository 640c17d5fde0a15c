/*
 * Switches Wi-Fi on or off through WifiManager. It reports the channel as enabled only when the
 * Wi-Fi network is connected, not merely when the radio is on.
 */
package com.pax.dal.comm.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.pax.dal.IChannel;
import com.pax.dal.exceptions.ChannelException;
import com.pax.dal.exceptions.EChannelException;
import com.pax.dal.impl.utils.AppLog;

class WifiChannel implements IChannel {
    private Context context;

    private static WifiChannel instance;

    public static WifiChannel getInstance(Context context) {
        if (instance == null)
            instance = new WifiChannel(context);
        return instance;
    }

    private WifiChannel(Context context) {
        this.context = context;
    }

    /**
     * A false return from setWifiEnabled throws CHANNEL_ERR_ENABLE, both when enabling and when
     * disabling.
     */
    private static void setWifiEnabled(final Context context,
                                       final boolean enabled)
            throws ChannelException {
        final WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        boolean result = wifiManager.setWifiEnabled(enabled);
        if (!result) {
            throw new ChannelException(EChannelException.CHANNEL_ERR_ENABLE);
        }
    }

    @Override
    public void enable() throws ChannelException {
        setWifiEnabled(context, true);
    }

    public void disable() throws ChannelException {
        setWifiEnabled(context, false);
    }

    @Override
    public boolean isEnabled() {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo.State state = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .getState();

        AppLog.dald("ChannelWifi", "wifi status = "
                + state.toString());

        // After a successful enable this can stay false until an access point connection
        // completes, which is why enableChannelExclusive polls instead of checking once.
        return state.toString().equals("CONNECTED");
    }
}

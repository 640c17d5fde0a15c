/*
 * Turns mobile data on or off through the system settings API and, when an APN is configured,
 * switches to it as part of enabling. enable copies the APN and credentials from the stored
 * MobileParam into fields. isEnabled then requires the current mobile network's APN to equal that
 * copied APN before checking that the mobile network is connected. Before any enable the APN check
 * is skipped.
 */
package com.pax.dal.comm.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pax.api.MiscException;
import com.pax.api.MiscSettings;
import com.pax.dal.IChannel;
import com.pax.dal.entity.MobileParam;
import com.pax.dal.exceptions.ChannelException;
import com.pax.dal.exceptions.EChannelException;
import com.pax.dal.impl.utils.AppLog;

class MobileChannel implements IChannel {
    private Context context;
    private MobileParam mobileParam = new MobileParam();
    /**
     * A copy taken at enable time, so a setParam call made after enable does not affect isEnabled
     * until the next enable.
     */
    private String apn;
    private String username;
    private String password;

    private static MobileChannel instance;

    public static MobileChannel getInstance(Context context) {
        if (instance == null)
            instance = new MobileChannel(context);
        return instance;
    }

    private MobileChannel(Context context) {
        this.context = context;
    }

    @Override
    public void enable() throws ChannelException {
        MiscSettings.enableMobileData();

        apn = mobileParam.getApn();
        username = mobileParam.getUsername();
        password = mobileParam.getPassword();

        // A null or empty APN leaves the current APN as it is, and only mobile data is switched
        // on.
        if (apn != null && apn.length() > 0) {
            int result;
            try {
                result = MiscSettings.switchAPN(apn, username, password);

                // Only a result of 1 counts as success. Any other value, or a MiscException,
                // becomes CHANNEL_ERR_ENABLE, with mobile data already switched on.
                if (result != 1) {
                    AppLog.dale("ChannelMobile", "switchAPN:apn:" + apn + " username:" +
                            username + " result:" + result);
                    throw new ChannelException(EChannelException.CHANNEL_ERR_ENABLE);
                }
            } catch (MiscException e) {
                e.printStackTrace();
                throw new ChannelException(EChannelException.CHANNEL_ERR_ENABLE);
            }
        }
    }

    public void disable() throws ChannelException {
        MiscSettings.disableMobileData();
    }

    @Override
    public boolean isEnabled() {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (apn != null && apn.length() != 0) {
            // The extra info of the mobile network is taken as its current APN name, and a null
            // value counts as a mismatch.
            String currentApn = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                    .getExtraInfo();
            if (currentApn == null || !currentApn.equals(apn)) {
                AppLog.dalw("ChannelMobile", "target apn: "
                        + apn + "!= current apn: " + currentApn);
                return false;
            } else
                AppLog.dald("ChannelMobile", "target apn: "
                        + apn + "== current apn: " + currentApn);
        }

        NetworkInfo.State state = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                .getState();

        AppLog.dald("ChannelMobile", "mobile status = "
                + state.toString());

        return state == NetworkInfo.State.CONNECTED;
    }

    final void setParam(MobileParam mobileParam) {
        this.mobileParam = mobileParam;
    }
}

/*
 * Brings the Ethernet interface up with either DHCP or the stored static address settings, then
 * blocks until the Ethernet manager reports a link, polling for up to ten seconds. Settings arrive
 * through setParam from the manager and apply at the next enable. isEnabled uses the same
 * link-state rule as the wait loop.
 */
package com.pax.dal.comm.impl;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.pax.api.EthernetManager;
import com.pax.api.model.ETHERNET_PARA;
import com.pax.dal.IChannel;
import com.pax.dal.entity.LanParam;
import com.pax.dal.exceptions.ChannelException;
import com.pax.dal.exceptions.EChannelException;
import com.pax.dal.impl.utils.AppLog;

import java.util.Locale;

class EthernetChannel implements IChannel {
    private Context context;
    /**
     * Holds a default LanParam until setParam replaces it.
     */
    private LanParam lanParam = new LanParam();

    private static EthernetChannel instance;

    public static EthernetChannel getInstance(Context context) {
        if (instance == null)
            instance = new EthernetChannel(context);
        return instance;
    }

    private EthernetChannel(Context context) {
        this.context = context;
    }

    /**
     * Polls every 200 ms for up to 10 s. State 2 counts as link up, and on the one device model
     * checked here state 1 counts as well. Throws CHANNEL_ERR_ETH_LINK if the link never comes up.
     */
    private void waitForLinkUp() throws ChannelException {
        boolean down = true;
        EthernetManager ethManager = EthernetManager.getInstance(context);
        long timeOfTry = System.currentTimeMillis() + 10000; // 10s
        while (true) {
            if (System.currentTimeMillis() >= timeOfTry) {
                down = true;
                break;
            }
            int status = ethManager.getEthernetConnectState();
            // on the A920 state 1 also counts as link up
            if (Build.MODEL.toUpperCase(Locale.US).equals("A920")) {
                if (status == 2
                        || status == 1) {
                    down = false;
                    break;
                }
            }else if(status == 2){
                down = false;
                break;
            }
            SystemClock.sleep(200);
        }

        if (down) {
            AppLog.dale("ChannelEthernet", "eth link NOT up");
            throw new ChannelException(EChannelException.CHANNEL_ERR_ETH_LINK);
        }
    }

    @Override
    public void enable() throws ChannelException {
        try {
            EthernetManager ethManager = EthernetManager.getInstance(context);
            ethManager.ethOpen();
            // The static path sets only the first DNS server from the parameters.
            if (!lanParam.isDhcp()) {
                ETHERNET_PARA para = new ETHERNET_PARA();
                para.host_ip = lanParam.getLocalIp();
                para.host_mask = lanParam.getSubnetMask();
                para.gw_ip = lanParam.getGateway();
                para.dns_ip1 = lanParam.getDns1();
                EthernetManager.getInstance(context).ethSet(para);
            } else {
                EthernetManager.getInstance(context).openDhcp();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ChannelException(EChannelException.CHANNEL_ERR_ENABLE);
        }

        // Called outside the try block, so its link error reaches the caller as
        // CHANNEL_ERR_ETH_LINK and is not rewrapped as CHANNEL_ERR_ENABLE.
        waitForLinkUp();
    }

    public void disable() throws ChannelException {
        try {
            EthernetManager.getInstance(context).ethClose();
        } catch (Exception e) {
            e.printStackTrace();
            throw new ChannelException(EChannelException.CHANNEL_ERR_DISABLE);
        }
    }

    @Override
    public boolean isEnabled() {
        EthernetManager ethManager = EthernetManager.getInstance(context);
        int status = ethManager.getEthernetConnectState();
        // Must follow the same state rule as waitForLinkUp, or enable and the polling in
        // enableChannelExclusive would disagree about whether the link is up.
        return (status == 2 || (Build.MODEL.toUpperCase(Locale.US).equals("A920") && status == 1));
    }

    final void setParam(LanParam lanParam) {
        this.lanParam = lanParam;
    }
}

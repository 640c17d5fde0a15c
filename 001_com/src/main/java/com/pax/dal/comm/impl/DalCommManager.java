/*
 * Hands out the channel singletons and the UART and modem comm objects, and passes network
 * settings and routing requests to the platform or the system API. enableChannelExclusive is the
 * main flow: it switches off the competing network channels, enables the chosen one, and then
 * polls it until it reports enabled or the timeout passes. The LAN and mobile setters only store
 * settings in the channel singletons, and those settings take effect at that channel's next
 * enable. Several system calls are wrapped so that a failure is printed and turned into a default
 * return value instead of an exception.
 */
package com.pax.dal.comm.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.pax.api.BaseSystemManager;
import com.pax.api.EthernetManager;
import com.pax.api.MiscException;
import com.pax.api.MiscSettings;
import com.pax.api.ModemManager;
import com.pax.api.PortManager;
import com.pax.dal.IChannel;
import com.pax.dal.IComm;
import com.pax.dal.IDalCommManager;
import com.pax.dal.entity.EChannelType;
import com.pax.dal.entity.ERoute;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.EWifiSleepPolicy;
import com.pax.dal.entity.LanParam;
import com.pax.dal.entity.MobileParam;
import com.pax.dal.entity.ModemParam;
import com.pax.dal.entity.UartParam;
import com.pax.dal.impl.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

public class DalCommManager implements IDalCommManager {
    private static final String TAG = DalCommManager.class.getSimpleName();
    private Context context;

    private static DalCommManager instance;

    /**
     * The context from the first call is kept for the life of the process, and the argument of any
     * later call is ignored.
     */
    public static synchronized DalCommManager getInstance(Context context) {
        if (instance == null)
            instance = new DalCommManager(context);
        return instance;
    }

    private DalCommManager(Context context) {
        this.context = context;
    }

    @Override
    public IChannel getChannel(EChannelType commType) {
        IChannel channel=null;
        switch (commType){
            case LAN:
                if(hasLanModule())
                     channel=EthernetChannel.getInstance(context);
                else
                    AppLog.dalw(TAG, "No LAN module!");
                break;
            case WIFI:
                channel=WifiChannel.getInstance(context);
                break;
            case BT:
                channel=BluetoothChannel.getInstance(context);
                break;
            case MOBILE:
                channel=MobileChannel.getInstance(context);
                break;
            case MODEM:
                channel=ModemChannel.getInstance(context);
                break;
            default:
                AppLog.dald(TAG, "Unsupported comm type: " + commType);
                break;
        }
        return channel;
    }

    @Override
    public int enableChannelExclusive(EChannelType commType, int timeout) {
        int status = -1;
        IChannel channel;
        //first disable all other channels
        switch (commType){
            case LAN:
                if(hasLanModule()) {
                    try {
                        MobileChannel.getInstance(context).disable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        WifiChannel.getInstance(context).disable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    channel=EthernetChannel.getInstance(context);
                }
                else{
                    AppLog.dalw(TAG, "No LAN module!");
                    return status;
                }
                break;
            case WIFI:
                try {
                    EthernetChannel.getInstance(context).disable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    MobileChannel.getInstance(context).disable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                channel=WifiChannel.getInstance(context);
                break;
            case MOBILE:
                try {
                    WifiChannel.getInstance(context).disable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    EthernetChannel.getInstance(context).disable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                channel=MobileChannel.getInstance(context);
                break;
            default:
                return status;
        }

        try {
            channel.enable();
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }

        // For example, a timeout of 30 sets a deadline 30000 ms ahead, polled every 200 ms, which
        // is about 150 checks. A timeout of 0 makes the deadline now, so the result comes from a
        // single isEnabled check.
        long timeOfTry = System.currentTimeMillis() + timeout * 1000;
        while (true) {
            if (System.currentTimeMillis() >= timeOfTry) {
                status = (channel.isEnabled() ? 0 : -3);
                break;
            }
            if (channel.isEnabled()) {
                status=0;
                break;
            }
            SystemClock.sleep(200);
        }

        return status;
    }

    @Override
    public IComm getUartComm(UartParam param) {
        CommUart commUart = CommUart.getInstance(context);
        commUart.setUartParam(param);
        return  commUart;
    }

    @Override
    public void setLanParam(LanParam param) {
        // Only stores the settings; an Ethernet link that is already up is not reconfigured until
        // the next enable.
        EthernetChannel.getInstance(context).setParam(param);
    }

    @Override
    public void setMobileParam(MobileParam param) {
        MobileChannel.getInstance(context).setParam(param);
    }

    /**
     * Hardware counts as present if ethGet returns a value or the device info reports Ethernet
     * support as 1. Any exception during these checks yields false.
     */
    private boolean hasLanModule() {
        boolean hasLan = false;
        try {
            if (EthernetManager.getInstance(context).ethGet() == null &&
                    BaseSystemManager.getInstance().getDeviceInfo().isEthernetSupport != 1) {
                hasLan = false;
            }else
                hasLan=true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasLan;
    }

    @Override
    public List<EUartPort> getUartPortList() {
        List<EUartPort> uartPortList = new ArrayList<EUartPort>();

        try {
            // Each port id from the system list is mapped to an enum value. If an exception stops
            // the loop, the ports already added are still returned.
            int[] channels = PortManager.getInstance().portInterfaceList();
            for (int i = 0; i < channels.length; i++) {
                uartPortList.add(EUartPort.valuesOf(channels[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uartPortList;
    }

    @Override
    public IComm getModemComm(ModemParam param) {
        CommModem commModem = CommModem.getInstance(context);
        commModem.setModemParam(param);
        return commModem;
    }

    @Override
    public boolean enableMultiPath() {
        return MiscSettings.enableShareNetwork();
    }

    @Override
    public boolean setRoute(String ip, ERoute route) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        long longIp = 0;
        String[] octets = ip.split("\\.");
        for (int i = 0; i <= 3; i++)
            longIp |= Long.parseLong(octets[i]) << (i * 8);
        int intIp = (int) longIp;

        boolean status;
        // Any ERoute value without a matching platform network type returns false without calling
        // the platform.
        switch (route) {
            case WIFI:
                status = conn.requestRouteToHost(ConnectivityManager.TYPE_WIFI, intIp);
                break;
            case MOBILE:
                status = conn.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, intIp);
                break;
            case ETHERNET:
                status = conn.requestRouteToHost(ConnectivityManager.TYPE_ETHERNET, intIp);
                break;
            default:
                status = false;
                break;
        }

        return status;
    }

    @Override
    public void setWifiSleepPolicy(EWifiSleepPolicy eWifiSleepPolicy) {
        try {
            // A failure is only printed, so the caller cannot tell whether the policy was applied.
            MiscSettings.setWifiSleepPolicy(eWifiSleepPolicy.getPolicy());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte getModemStatus() {
        // Returns 0 when the modem check throws, and the caller cannot tell that apart from a real
        // status of 0.
        byte modemStatus = 0;
        try {
            modemStatus = ModemManager.getInstance().modemCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modemStatus;
    }

    @Override
    public boolean disableMultiPath() {
        return MiscSettings.disableShareNetwork();
    }

    @Override
    public int switchAPN(String apn, String username, String password, String auth, int timeout) {
        // Returns 0 on a MiscException, the same value as a status of 0 reported by the system.
        int status = 0;
        try {
            status = MiscSettings.switchAPN(apn, username, password, auth, timeout);
        } catch (MiscException e) {
            e.printStackTrace();
        }
        return status;
    }


}

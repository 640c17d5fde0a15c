/*
 * Configures communication: channels by EChannelType, modem and UART links returned as IComm built
 * from their parameter objects, LAN and mobile settings, routes per IP address and APN switching.
 * enableChannelExclusive and switchAPN take a timeout and return an int. The multipath switches
 * and setRoute return a boolean.
 */
package com.pax.dal;

import com.pax.dal.entity.EChannelType;
import com.pax.dal.entity.ERoute;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.EWifiSleepPolicy;
import com.pax.dal.entity.LanParam;
import com.pax.dal.entity.MobileParam;
import com.pax.dal.entity.ModemParam;
import com.pax.dal.entity.UartParam;
import java.util.List;

public interface IDalCommManager {
    boolean disableMultiPath();

    int enableChannelExclusive(EChannelType commType, int timeout);

    boolean enableMultiPath();

    IChannel getChannel(EChannelType commType);

    IComm getModemComm(ModemParam param);

    byte getModemStatus();

    IComm getUartComm(UartParam param);

    List<EUartPort> getUartPortList();

    void setLanParam(LanParam param);

    void setMobileParam(MobileParam param);

    boolean setRoute(String ip, ERoute route);

    void setWifiSleepPolicy(EWifiSleepPolicy eWifiSleepPolicy);

    int switchAPN(String apn, String username, String password, String auth, int timeout);
}

/*
 * Checks the comm manager obtained through NeptuneLiteUser's DAL: which channels exist and can be
 * enabled exclusively, mobile APN handling, the Wi-Fi sleep setting, static and DHCP LAN settings,
 * and data over UART and modem. Each test looks up the manager through comm(). The LAN test
 * switches the Ethernet module on only for its own run and off again in finally, because the
 * channel test expects a terminal without it.
 */
package com.pax.dal.comm.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.Settings;

import com.brimenix.os.ETH_PARA;
import com.brimenix.os.IPaxEthernetManager;
import com.brimenix.os.PaxEthernetService;
import com.pax.api.EthernetManager;
import com.pax.api.model.ETHERNET_PARA;
import com.pax.dal.IComm;
import com.pax.dal.IDalCommManager;
import com.pax.dal.entity.EChannelType;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.EWifiSleepPolicy;
import com.pax.dal.entity.LanParam;
import com.pax.dal.entity.MobileParam;
import com.pax.dal.entity.ModemParam;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;
import com.pax.neptunelite.api.NeptuneLiteUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import pax.util.OsPaxApi;

/** Through the DAL: channels, UART, modem, LAN and mobile settings. */
@RunWith(RobolectricTestRunner.class)
public class CommTest {
    /**
     * Looks up the comm manager through the DAL for the Robolectric application each time it is
     * called, rather than keeping one in a field.
     */
    private IDalCommManager comm() {
        return NeptuneLiteUser.getInstance().getDal(RuntimeEnvironment.getApplication()).getCommManager();
    }

    @Test
    public void channelChoiceFollowsTheTerminalModules() {
        IDalCommManager comm = comm();
        // this terminal reports no Ethernet module, so there is no LAN channel to enable
        assertNull(comm.getChannel(EChannelType.LAN));
        // enableChannelExclusive returns -1 both for a channel the terminal lacks (LAN) and,
        // below, for BT.
        assertEquals(-1, comm.enableChannelExclusive(EChannelType.LAN, 1));
        assertTrue(comm.getChannel(EChannelType.WIFI) instanceof WifiChannel);
        assertTrue(comm.getChannel(EChannelType.MOBILE) instanceof MobileChannel);
        assertTrue(comm.getChannel(EChannelType.MODEM) instanceof ModemChannel);
        assertEquals(-1, comm.enableChannelExclusive(EChannelType.BT, 1));
        // mobile: data on and the APN switched, then the network carries that APN
        MobileParam param = new MobileParam();
        param.setApn("zap.vivo.com.br");
        comm.setMobileParam(param);
        // setMobileParam comes first so the mobile channel is enabled with that APN; 0 means the
        // exclusive enable succeeded.
        assertEquals(0, comm.enableChannelExclusive(EChannelType.MOBILE, 2));
        // switchAPN returns 1 here and moves the network to a second APN. That no longer matches
        // the APN given through setMobileParam, which is why the channel then reads as disabled.
        assertEquals(1, comm.switchAPN("timbrasil.br", "tim", "tim", "PAP", 5));
        // the channel checks the network against the APN it asked for
        assertFalse(comm.getChannel(EChannelType.MOBILE).isEnabled());
        comm.setWifiSleepPolicy(EWifiSleepPolicy.NEVER);
        // EWifiSleepPolicy.NEVER is stored in Settings.Global.WIFI_SLEEP_POLICY as 2; -1 is only
        // the fallback for a missing setting.
        assertEquals(2, Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.WIFI_SLEEP_POLICY, -1));
    }

    @Test
    public void lanTakesStaticThenDhcpSettings() {
        // Ethernet is switched on and the service registered before comm() is called, so the DAL
        // offers a LAN channel in this test.
        OsPaxApi.setEthernet(true);
        // The ETH_PARA given to the Ethernet service holds the addresses a DHCP request receives,
        // which the second half of the test reads back.
        ShadowServiceManager.addBinderService("PaxEthManagerService", IPaxEthernetManager.class, new PaxEthernetService(true,
                new ETH_PARA((byte) 2, "10.0.0.57", "255.255.255.0", "10.0.0.1", "10.0.0.1", null)));
        try {
            IDalCommManager comm = comm();
            LanParam lan = new LanParam();
            lan.setLocalIp("192.168.15.40");
            lan.setSubnetMask("255.255.255.0");
            lan.setGateway("192.168.15.1");
            lan.setDns1("8.8.8.8");
            comm.setLanParam(lan);
            assertEquals(0, comm.enableChannelExclusive(EChannelType.LAN, 1));
            // The values are read back through EthernetManager, a separate API, which shows the
            // static settings reached the Ethernet service.
            ETHERNET_PARA got = EthernetManager.getInstance(RuntimeEnvironment.getApplication()).ethGet();
            assertEquals("192.168.15.40", got.host_ip);
            assertEquals("192.168.15.1", got.gw_ip);
            // A fresh LanParam with only DHCP set; the host address then comes from the service's
            // lease and no longer from the earlier static one.
            lan = new LanParam();
            lan.setDhcp(true);
            comm.setLanParam(lan);
            assertEquals(0, comm.enableChannelExclusive(EChannelType.LAN, 1));
            assertEquals("10.0.0.57", EthernetManager.getInstance(RuntimeEnvironment.getApplication()).ethGet().host_ip);
        } finally {
            OsPaxApi.setEthernet(false);
        }
    }

    @Test
    public void uartAndModemCarryData() throws Exception {
        IDalCommManager comm = comm();
        // COM1 has to be among the reported ports before it is configured with 115200 baud, 8 data
        // bits, no parity and 1 stop bit.
        assertTrue(comm.getUartPortList().contains(EUartPort.COM1));
        UartParam uart = new UartParam();
        uart.setPort(EUartPort.COM1);
        uart.setAttr("115200,8,n,1");
        IComm line = comm.getUartComm(uart);
        line.connect();
        line.send("ping".getBytes());
        // COM1 echoes what is sent, so recv(4) returns the same four bytes.
        assertArrayEquals("ping".getBytes(), line.recv(4));
        line.disconnect();

        ModemParam modem = new ModemParam();
        // With an empty extension and no telephone number set yet, connect has to throw
        // CommException.
        modem.setExtNum("");
        modem.setDialBlocking(true);
        IComm dial = comm.getModemComm(modem);
        try {
            dial.connect();
            fail("no telephone number");
        } catch (CommException expected) {
        }
        // The number is set on the same ModemParam after getModemComm, and the existing dial
        // object then connects, so the parameters are read when connect runs.
        modem.setTelNo1("5551234");
        dial.connect();
        // The status reads 0 while the line is connected and 11 after disconnect.
        assertEquals(0, comm.getModemStatus());
        dial.send("hello".getBytes());
        assertArrayEquals("hello".getBytes(), dial.recv(5));
        dial.disconnect();
        assertEquals(11, comm.getModemStatus());
    }
}

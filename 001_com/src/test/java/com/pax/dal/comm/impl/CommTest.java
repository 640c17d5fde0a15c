package com.pax.dal.comm.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.Settings;

import com.pax.dal.IComm;
import com.pax.dal.IDalCommManager;
import com.pax.dal.entity.EChannelType;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.EWifiSleepPolicy;
import com.pax.dal.entity.MobileParam;
import com.pax.dal.entity.ModemParam;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;
import com.pax.neptunelite.api.NeptuneLiteUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19 through the DAL: channels, UART, modem, mobile settings. */
@RunWith(RobolectricTestRunner.class)
public class CommTest {
    private IDalCommManager comm() {
        return NeptuneLiteUser.getInstance().getDal(RuntimeEnvironment.getApplication()).getCommManager();
    }

    @Test
    public void channelChoiceFollowsTheTerminalModules() {
        IDalCommManager comm = comm();
        // this terminal reports no Ethernet module, so there is no LAN channel to enable
        assertNull(comm.getChannel(EChannelType.LAN));
        assertEquals(-1, comm.enableChannelExclusive(EChannelType.LAN, 1));
        assertTrue(comm.getChannel(EChannelType.WIFI) instanceof WifiChannel);
        assertTrue(comm.getChannel(EChannelType.MOBILE) instanceof MobileChannel);
        assertTrue(comm.getChannel(EChannelType.MODEM) instanceof ModemChannel);
        assertEquals(-1, comm.enableChannelExclusive(EChannelType.BT, 1));
        // mobile: data on and the APN switched, then the network carries that APN
        MobileParam param = new MobileParam();
        param.setApn("zap.vivo.com.br");
        comm.setMobileParam(param);
        assertEquals(0, comm.enableChannelExclusive(EChannelType.MOBILE, 2));
        assertEquals(1, comm.switchAPN("timbrasil.br", "tim", "tim", "PAP", 5));
        // the channel checks the network against the APN it asked for
        assertFalse(comm.getChannel(EChannelType.MOBILE).isEnabled());
        comm.setWifiSleepPolicy(EWifiSleepPolicy.NEVER);
        assertEquals(2, Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.WIFI_SLEEP_POLICY, -1));
    }

    @Test
    public void uartAndModemCarryData() throws Exception {
        IDalCommManager comm = comm();
        assertTrue(comm.getUartPortList().contains(EUartPort.COM1));
        UartParam uart = new UartParam();
        uart.setPort(EUartPort.COM1);
        uart.setAttr("115200,8,n,1");
        IComm line = comm.getUartComm(uart);
        line.connect();
        line.send("ping".getBytes());
        assertArrayEquals("ping".getBytes(), line.recv(4));
        line.disconnect();

        ModemParam modem = new ModemParam();
        modem.setExtNum("");
        modem.setDialBlocking(true);
        IComm dial = comm.getModemComm(modem);
        try {
            dial.connect();
            fail("no telephone number");
        } catch (CommException expected) {
        }
        modem.setTelNo1("5551234");
        dial.connect();
        assertEquals(0, comm.getModemStatus());
        dial.send("hello".getBytes());
        assertArrayEquals("hello".getBytes(), dial.recv(5));
        dial.disconnect();
        assertEquals(11, comm.getModemStatus());
    }
}

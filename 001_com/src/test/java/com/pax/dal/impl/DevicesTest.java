/*
 * Robolectric tests that drive the device access layer's smaller devices through the `IDAL` handed
 * out by `NeptuneLiteUser`: the printer, device info and usage counters, cash drawer, PUK store,
 * Wi-Fi probe and a few plain getters. Each test first sets up what the device answers, through
 * `MonPrinter`, `OsPaxApi`, stub binder services registered with `ShadowServiceManager`, or
 * overridden system properties. It then calls the DAL and checks the result or the exception's
 * device code. The printer test changes `MonPrinter`'s paper state and restores it in a `finally`
 * block, so later tests see paper again.
 */
package com.pax.dal.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.brimenix.os.IPaxWifiDetectService;
import com.brimenix.os.PaxWifiDetectService;
import com.pax.api.collector.DeviceUsageCollector;
import com.pax.api.customer.LakalaManager;
import com.pax.dal.IDAL;
import com.pax.dal.IDeviceInfo;
import com.pax.dal.IPuk;
import com.pax.dal.IWifiProbe;
import com.pax.dal.entity.PukInfo;
import com.pax.dal.exceptions.PrinterDevException;
import com.pax.dal.exceptions.PukDevException;
import com.pax.neptunelite.api.NeptuneLiteUser;
import com.pax.smartcardmanager.aidl.IPaxSmartDeviceManager;
import com.pax.smartcardmanager.aidl.ISmartCardManager;
import com.pax.smartcardmanager.aidl.PaxSmartDeviceService;
import com.pax.smartcardmanager.aidl.SmartCardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pax.util.MonPrinter;
import pax.util.OsPaxApi;

/** The printer, device info, cash drawer, PUK, Wi-Fi probe and the other getters. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Robolectric's application is the `Context` every DAL lookup below is made with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fetches the DAL anew on each call through the `NeptuneLiteUser` singleton, so tests never
     * hold a DAL across steps.
     */
    private IDAL dal() {
        return NeptuneLiteUser.getInstance().getDal(app);
    }

    /** The app's route: every step by reflection on the public classes. */
    @Test
    public void printerPrintsAsTheAppCallsItAndReportsTheDeviceCode() throws Exception {
        // Each step is looked up by name and signature on the runtime class, so a renamed or
        // retyped public method fails here as `NoSuchMethodException`.
        Class<?> api = Class.forName("com.pax.neptunelite.api.NeptuneLiteUser");
        Object user = api.getMethod("getInstance").invoke(null);
        Object dal = api.getMethod("getDal", Context.class).invoke(user, app);
        Object printer = dal.getClass().getMethod("getPrinter").invoke(dal);
        Class<?> type = printer.getClass();
        type.getMethod("init").invoke(printer);
        type.getMethod("setGray", int.class).invoke(printer, 4);
        type.getMethod("fontSet", byte.class, byte.class).invoke(printer, (byte) 7, (byte) 7);
        type.getMethod("doubleHeight", boolean.class, boolean.class).invoke(printer, true, true);
        type.getMethod("printStr", String.class, String.class).invoke(printer, "BOLADA\nTicket 0042\n", "UTF-8");
        type.getMethod("step", short.class).invoke(printer, (short) 40);
        type.getMethod("start").invoke(printer);
        // Only lines with text are kept; each is tagged " (2h)" when `MonPrinter` recorded it as
        // double height.
        List<String> texts = new ArrayList<>();
        for (MonPrinter.Line line : MonPrinter.takePrinted()) {
            if (line.text != null) {
                texts.add(line.text + (line.doubleHeight ? " (2h)" : ""));
            }
        }
        // The one `printStr` call with two '\n'-ended lines gives two printed lines, and
        // `doubleHeight` set beforehand applies to both.
        assertEquals(Arrays.asList("BOLADA (2h)", "Ticket 0042 (2h)"), texts);
        // With paper out, `start` throws; reflection wraps the `PrinterDevException` in
        // `InvocationTargetException`, so its device code 2 is read from the cause.
        MonPrinter.setPaperOut(true);
        try {
            type.getMethod("printStr", String.class, String.class).invoke(printer, "x\n", "UTF-8");
            type.getMethod("start").invoke(printer);
            fail("out of paper");
        } catch (InvocationTargetException e) {
            assertEquals(2, ((PrinterDevException) e.getCause()).getErrCode());
        } finally {
            MonPrinter.setPaperOut(false);
        }
        // Paper was restored in the `finally`, so device info reports printer status 0 again.
        assertEquals(0, dal().getDeviceInfo().getPrinterStatus());
    }

    @Test
    public void deviceInfoAndCashDrawer() throws Exception {
        // The stub smart card service is registered under the exact name the DAL looks up; two
        // presses on 1, one of them flagged, give usage 2 and fail 1.
        SmartCardService cards = new SmartCardService();
        ShadowServiceManager.addBinderService("SmartCardServcie", ISmartCardManager.class, cards);
        cards.pressed(1, false);
        cards.pressed(1, true);
        IDeviceInfo info = dal().getDeviceInfo();
        assertEquals(2, info.getUsageCount(1));
        assertEquals(1, info.getFailCount(1));
        // A number with no recorded presses gives -2 rather than 0.
        assertEquals(-2, info.getUsageCount(9));
        PaxSmartDeviceService scans = new PaxSmartDeviceService();
        ShadowServiceManager.addBinderService("PaxSmartDeviceServcie", IPaxSmartDeviceManager.class, scans);
        scans.scanned();
        assertEquals(1, DeviceUsageCollector.getInstance().getScanCount());
        assertEquals(IDeviceInfo.ESupported.YES, info.getModuleSupported(6));
        assertEquals(IDeviceInfo.ESupported.NO, info.getModuleSupported(10));
        // The drawer's `open` returns 0, after which `OsPaxApi` reports cash box status 2.
        assertEquals(0, dal().getCashDrawer().open());
        assertEquals(2, OsPaxApi.CashBoxStatus());
    }

    @Test
    public void pukIsKeptAndBadKeysGiveTheDeviceCode() throws Exception {
        IPuk puk = dal().getPuk();
        try {
            // An empty key file is refused with device code -1 before anything is stored.
            puk.writePuk((byte) 1, new byte[0]);
            fail("empty key file");
        } catch (PukDevException e) {
            assertEquals(-1, e.getErrCode());
        }
        // 264 + 27 = 291 bytes: `readPuk` returns the first 264 as the public key and the last 27
        // as the signature info.
        byte[] data = new byte[264 + 27];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        puk.writePuk((byte) 1, data);
        PukInfo read = puk.readPuk((byte) 1);
        assertArrayEquals(Arrays.copyOf(data, 264), read.getPubKey());
        assertArrayEquals(Arrays.copyOfRange(data, 264, 291), read.getSigInfo());
        try {
            // The same data written to index 5 is refused with -1.
            puk.writePuk((byte) 5, data);
            fail("no key 5");
        } catch (PukDevException e) {
            assertEquals(-1, e.getErrCode());
        }
    }

    @Test
    public void wifiProbeReportsWhatTheRadioHears() {
        // `LinkedHashMap` keeps insertion order, so the stub service reports the two MACs in a
        // fixed order and the list comparison below is deterministic.
        Map<String, String> heard = new LinkedHashMap<>();
        heard.put("a4:5e:60:01:02:03", "-61");
        heard.put("f0:9f:c2:10:20:30", "-75");
        ShadowServiceManager.addBinderService("WiFiDetectService", IPaxWifiDetectService.class,
                new PaxWifiDetectService(heard));
        IWifiProbe probe = dal().getWifiProbe();
        List<String> items = new ArrayList<>();
        probe.start(new IWifiProbe.ProbeListener() {
            public void onProbeItem(String mac, String rssi) { items.add(mac + " " + rssi); }
            public void onFailure(int errCode) { items.add("failure " + errCode); }
            public void onFinish() { items.add("finish"); }
        });
        // Each heard MAC reaches `onProbeItem` once, followed by a single `onFinish` and no
        // `onFailure`.
        assertEquals("[a4:5e:60:01:02:03 -61, f0:9f:c2:10:20:30 -75, finish]", items.toString());
        // `getResults` keeps the same items as "mac,rssi" strings, and status is 0 once the probe
        // has finished.
        assertEquals(Arrays.asList("a4:5e:60:01:02:03,-61", "f0:9f:c2:10:20:30,-75"), probe.getResults());
        assertEquals(0, probe.getStatus());
    }

    @Test
    public void otherGettersHandOutTheirDevices() {
        IDAL dal = dal();
        assertTrue(dal.getKeyBoard() instanceof KeyBoardImpl);
        assertTrue(dal.getSignPad() instanceof SignPadImpl);
        assertTrue(dal.getIDReader() instanceof IDReaderImpl);
        assertTrue(dal.getPedTrSys() instanceof PedTrSysImpl);
        // Both properties are overridden, so `LakalaManager` reports native verification as
        // supported at version "1.2".
        ShadowSystemProperties.override("pax.sdk.hasLKLNativeVerify", "true");
        ShadowSystemProperties.override("pax.sdk.LKLVerifySPECVer", "1.2");
        assertTrue(LakalaManager.isSupportNativeVerification());
        assertEquals("1.2", LakalaManager.getNativeVerificationSPECVersion());
    }
}

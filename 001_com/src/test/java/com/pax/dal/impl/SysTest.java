/*
 * Runs the ISys facade that NeptuneLiteUser's DAL hands out under Robolectric, and checks each
 * answer against the lower-level source the test reads itself. Those sources are OsPaxApi for
 * serial and version bytes, Build for the model, and PaxSettingsService for stored settings,
 * installed packages and power history. Each test gets its ISys through sys(), and the settings
 * test relies on PaxSettingsService keeping state between calls inside one test.
 */
package com.pax.dal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import com.brimenix.os.PaxSettingsService;
import com.pax.dal.IDAL;
import com.pax.dal.ISys;
import com.pax.dal.entity.ENavigationKey;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.entity.ETouchMode;
import com.pax.neptunelite.api.NeptuneLiteUser;
import com.renrelia.ota.PaxOsUpdateInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import pax.util.OsPaxApi;

/** Through the DAL: terminal info, bars and keys, power, update, SIM and touch mode. */
@RunWith(RobolectricTestRunner.class)
public class SysTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Asks the DAL for the application context on every call, so each test starts from the same
     * entry point the app would use.
     */
    private ISys sys() {
        IDAL dal = NeptuneLiteUser.getInstance().getDal(context);
        return dal.getSys();
    }

    @Test
    public void termInfoKeysComeFromTheTerminal() throws Exception {
        Map<ETermInfoKey, String> info = sys().getTermInfo();
        byte[] v = new byte[10];
        // ReadVerInfo fills the ten bytes that SP_VER, MON_VER and RPC_VER are all expected to be
        // cut from.
        OsPaxApi.ReadVerInfo(v);
        byte[] sn = new byte[32];
        OsPaxApi.ReadSN(sn);
        // The serial buffer is 32 bytes, and unused bytes stay zero; String.trim strips those NUL
        // characters because they are at or below U+0020.
        assertEquals(new String(sn).trim(), info.get(ETermInfoKey.SN));
        assertEquals(Build.MODEL.toUpperCase(), info.get(ETermInfoKey.MODEL));
        // SP_VER is all ten version bytes as uppercase hex with no separator, so bytes 0x01 and
        // 0xAB would appear as "01AB" inside it.
        assertEquals(String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", v[0], v[1], v[2], v[3],
                v[4], v[5], v[6], v[7], v[8], v[9]), info.get(ETermInfoKey.SP_VER));
        // MON_VER uses bytes 1 and 2 joined by a space, so 0x0A and 0x03 give "0A 03"; RPC_VER
        // does the same with bytes 8 and 9.
        assertEquals(String.format("%02X %02X", v[1], v[2]), info.get(ETermInfoKey.MON_VER));
        assertEquals(String.format("%02X %02X", v[8], v[9]), info.get(ETermInfoKey.RPC_VER));
        assertEquals(PaxSettingsService.getInstance().formattedCustomVersion(), info.get(ETermInfoKey.AP_VER));
    }

    @Test
    public void settingsAreKeptAndReadBack() {
        ISys sys = sys();
        sys.showStatusBar(false);
        sys.enableNavigationBar(false);
        sys.enableNavigationKey(ENavigationKey.HOME, false);
        sys.enablePowerKey(false);
        // Hiding the status bar does not disable it: visibility and enablement are read back as
        // separate flags.
        assertFalse(sys.isStatusBarVisible());
        assertTrue(sys.isStatusBarEnabled());
        assertFalse(sys.isNavigationBarEnabled());
        assertFalse(sys.isNavigationKeyEnabled(ENavigationKey.HOME));
        // Disabling HOME leaves BACK enabled, so navigation keys are switched one by one.
        assertTrue(sys.isNavigationKeyEnabled(ENavigationKey.BACK));
        assertFalse(sys.isPowerKeyEnabled());
        // resetStatusBar brings visibility back after the earlier showStatusBar(false).
        sys.resetStatusBar();
        assertTrue(sys.isStatusBarVisible());
        sys.switchTouchMode(ETouchMode.GLOVE);
        // The touch mode lands in the settings service under "touch_mode" as the enum's
        // getTouchMode value.
        assertEquals(ETouchMode.GLOVE.getTouchMode(), PaxSettingsService.getInstance().getInt("touch_mode", -1));
        // permission, then package: the app holds the permission its manifest asks for
        assertTrue(sys.checkPermission("android.permission.INTERNET", context.getPackageName()));
        assertFalse(sys.checkPermission("android.permission.CAMERA", context.getPackageName()));
        // An unknown package gives false rather than an exception.
        assertFalse(sys.checkPermission("android.permission.INTERNET", "no.such.app"));
        assertTrue(sys.switchSimCard(1));
        // Slot 5 is refused, and the check below shows the refusal leaves the slot 1 chosen just
        // before in place.
        assertFalse(sys.switchSimCard(5));
        assertEquals(1, PaxSettingsService.getInstance().getInt("sim_slot", -1));
        // reboot and shutdown only leave entries in the settings service history, so the test
        // process keeps running to check them.
        sys.reboot();
        sys.shutdown();
        assertTrue(PaxSettingsService.getInstance().history().containsAll(
                java.util.Arrays.asList("reboot", "shutdown")));
    }

    @Test
    public void updateInstallsUninstallsAndReportsTheSystemCode() throws Exception {
        File apk = new File(context.getCacheDir(), "demo.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The four bytes are the ZIP local-header signature that an APK file begins with.
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        // the result of an earlier update, a verify error, is still on disk
        File stale = new File(PaxOsUpdateInterface.UPDATE_RESULT);
        // mkdirs creates the result file's directory, which may not exist yet in a fresh test
        // sandbox.
        stale.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stale)) {
            out.write(new byte[]{-2, -1, -1, -1});
        }
        ISys sys = sys();
        // The install still reports 0 with the stale result file on disk, so an earlier update's
        // outcome is not taken as this install's.
        assertEquals(0, sys.installApp(apk.getPath()));
        // The recorded package name here matches the APK file's base name.
        assertTrue(PaxSettingsService.getInstance().installedPackages().contains("demo"));
        assertEquals(0, sys.uninstallApp("demo"));
        // Uninstalling a package already removed returns -3 instead of 0.
        assertEquals(-3, sys.uninstallApp("demo"));
    }
}

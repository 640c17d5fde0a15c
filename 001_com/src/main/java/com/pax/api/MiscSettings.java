package com.pax.api;

import android.content.Context;
import android.os.IBinder;

import com.brimenix.os.ISwitchSimCallback;
import com.brimenix.os.PaxSettingsService;
import com.renrelia.ota.PaxOsUpdateInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Static facade over the terminal's system settings service: status and navigation bars, hardware
 * keys, APN and SIM, reboot, shutdown and update, the PED display, touch mode, Wi-Fi sleep policy
 * and the system-service lookup. Error code 99: the service did not answer.
 */
public class MiscSettings {

    private static final int SIM_SWITCH_TIMEOUT_S = 30;

    private MiscSettings() {
    }

    private static PaxSettingsService service() {
        return PaxSettingsService.getInstance();
    }

    private static void set(String key, Object value) {
        service().put(key, value);
    }

    private static boolean is(String key) {
        return service().getBoolean(key, false);
    }

    /**
     * Returns 1 when the package holds the permission, 0 when it does not and -1 when there is no
     * such package. Both arguments are bytes in the platform default charset.
     */
    public static int checkPermission(byte[] permission, byte[] packageName) throws MiscException {
        return service().checkPermission(new String(permission), new String(packageName));
    }

    public static void setStatusBarDisable(boolean disable) throws MiscException {
        set("status_bar_disabled", disable);
    }

    public static boolean isStatusBarDisabled() throws MiscException {
        return is("status_bar_disabled");
    }

    public static void setStatusBarInvisible(boolean invisible) throws MiscException {
        set("status_bar_invisible", invisible);
    }

    public static boolean isStatusBarInvisible() throws MiscException {
        return is("status_bar_invisible");
    }

    /** Back to the default: enabled and visible. */
    public static void resetStatusBar() throws MiscException {
        set("status_bar_disabled", false);
        set("status_bar_invisible", false);
    }

    public static void setNavigationBarDisable(boolean disable) throws MiscException {
        set("navigation_bar_disabled", disable);
    }

    public static boolean isNavigationBarDisabled() throws MiscException {
        return is("navigation_bar_disabled");
    }

    public static void setNavigationBarInvisible(boolean invisible) throws MiscException {
        set("navigation_bar_invisible", invisible);
    }

    public static boolean isNavigationBarInvisible() throws MiscException {
        return is("navigation_bar_invisible");
    }

    public static void setBackKeyDisable(boolean disable) throws MiscException {
        set("back_key_disabled", disable);
    }

    public static boolean isBackKeyDisabled() throws MiscException {
        return is("back_key_disabled");
    }

    public static void setHomeKeyDisable(boolean disable) throws MiscException {
        set("home_key_disabled", disable);
    }

    public static boolean isHomeKeyDisabled() throws MiscException {
        return is("home_key_disabled");
    }

    public static void setRecentKeyDisable(boolean disable) throws MiscException {
        set("recent_key_disabled", disable);
    }

    public static boolean isRecentKeyDisabled() throws MiscException {
        return is("recent_key_disabled");
    }

    public static void setPowerKeyDisable(boolean disable) throws MiscException {
        set("power_key_disabled", disable);
    }

    public static boolean isPowerKeyDisabled() throws MiscException {
        return is("power_key_disabled");
    }

    /** Key events reach the app again; true once the setting is applied. */
    public static boolean enableKeyEvent() {
        set("key_event_disabled", false);
        return !is("key_event_disabled");
    }

    public static boolean disableKeyEvent() {
        set("key_event_disabled", true);
        return is("key_event_disabled");
    }

    public static void setSettingsNeedPassword(boolean need) throws MiscException {
        set("settings_need_password", need);
    }

    public static void setPedTitle(String title) throws MiscException {
        set("ped_title", title);
    }

    public static void setPedAmount(String amount) throws MiscException {
        set("ped_amount", amount);
    }

    public static void setDisplayPedBody(boolean display) throws MiscException {
        set("ped_display_body", display);
    }

    public static void setKeyboardLayoutLandscape(boolean landscape) throws MiscException {
        set("keyboard_layout_landscape", landscape);
    }

    public static void switchTouchMode(Context context, byte mode) {
        set("touch_mode", (int) mode);
    }

    public static void setWifiSleepPolicy(byte policy) {
        service().setWifiSleepPolicy(policy);
    }

    public static void enableMobileData() {
        service().setMobileData(true);
    }

    public static void disableMobileData() {
        service().setMobileData(false);
    }

    /** Lets traffic use more than one network at once; true once the setting is applied. */
    public static boolean enableShareNetwork() {
        set("share_network", true);
        return is("share_network");
    }

    public static boolean disableShareNetwork() {
        set("share_network", false);
        return !is("share_network");
    }

    /** Returns 1 when the APN is switched, 0 when it is refused (an empty name). */
    public static int switchAPN(String apn, String username, String password) throws MiscException {
        return service().switchApn(apn, username, password, null);
    }

    /**
     * The same with an authentication type.
     */
    public static int switchAPN(String apn, String username, String password, String auth, int timeout)
            throws MiscException {
        return service().switchApn(apn, username, password, auth);
    }

    /**
     * Asks the service to switch to the SIM in slot and waits for its answer on an
     * ISwitchSimCallback. No answer within 30 s throws code 99.
     */
    public static boolean switchSimCard(int slot) throws MiscException {
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] result = new boolean[1];
        ISwitchSimCallback.Stub callback = new ISwitchSimCallback.Stub() {
            @Override
            public void switchSimDone(boolean ok) {
                result[0] = ok;
                done.countDown();
            }
        };
        service().switchSimCard(slot, callback.asBinder());
        try {
            if (!done.await(SIM_SWITCH_TIMEOUT_S, TimeUnit.SECONDS)) {
                throw new MiscException(99);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MiscException(99);
        }
        return result[0];
    }

    public static void reboot() throws MiscException {
        service().reboot();
    }

    public static void shutdown() throws MiscException {
        service().shutdown();
    }

    /**
     * Mode 0 updates the firmware from path, 1 installs the app at path, 2 uninstalls the package
     * named by path. Hands on to PaxOsUpdateInterface, which blocks until the system writes its
     * result; a nonzero result is thrown as the code (-1 package, -2 verify, -3 other error).
     */
    public static void update(int mode, String path) throws MiscException {
        int result = new PaxOsUpdateInterface(service().systemContext()).update(mode, path);
        if (result != PaxOsUpdateInterface.STATUS_SUCCESS) {
            throw new MiscException(result);
        }
    }

    /** Number of log lines of the app between the two times, as the service counts them. */
    public static int getAppLogs(String appName, String startTime, String endTime) throws MiscException {
        return service().appLogs(appName, startTime, endTime);
    }

    public static String getFormattedCustomVersion() throws MiscException {
        return service().formattedCustomVersion();
    }

    /** The binder of a named system service, or null when none is registered. */
    public static IBinder getService(String name) throws MiscException {
        return PaxSettingsService.getService(name);
    }
}

/*
 * Declares terminal-wide controls with no checked exceptions, covering bars, keys, date, power,
 * apps, firmware and terminal info. Six setters have matching queries, for example enableStatusBar
 * with isStatusBarEnabled and showStatusBar with isStatusBarVisible. installApp, uninstallApp,
 * updateFirmware and getAppLogs return int codes. getTermInfo returns a Map keyed by ETermInfoKey.
 */
package com.pax.dal;

import com.pax.dal.entity.BaseInfo;
import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.ENavigationKey;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.entity.ETouchMode;
import java.util.Map;

public interface ISys {
    void beep(String path);

    boolean checkPermission(String permission, String packageName);

    boolean disableKeyEvent();

    boolean enableKeyEvent();

    void enableNavigationBar(boolean enable);

    void enableNavigationKey(ENavigationKey navigationKey, boolean enable);

    void enablePowerKey(boolean enable);

    void enableStatusBar(boolean enable);

    int getAppLogs(String appName, String startTime, String endTime);

    BaseInfo getBaseInfo();

    String getDate();

    int getPedMode();

    byte[] getTermInfoExt();

    boolean isNavigationBarEnabled();

    boolean isNavigationBarVisible();

    boolean isNavigationKeyEnabled(ENavigationKey navigationKey);

    boolean isPowerKeyEnabled();

    boolean isStatusBarEnabled();

    boolean isStatusBarVisible();

    String readTUSN();

    void reboot();

    void resetStatusBar();

    void setDate(String date);

    void setSettingsNeedPassword(boolean need);

    void showNavigationBar(boolean show);

    void showStatusBar(boolean show);

    void shutdown();

    boolean switchSimCard(int slot);

    /**
     * switchTouchMode takes an ETouchMode, whose bytes are 0 for NORMAL and 1 for GLOVE.
     */
    void switchTouchMode(ETouchMode touchMode);

    void writeCSN(String csn);

    /**
     * This overload takes an EBeepMode and an elapsed time and returns a boolean, whereas
     * beep(String) returns nothing.
     */
    boolean beep(EBeepMode mode, int elapsedTime);

    Map<ETermInfoKey, String> getTermInfo();

    byte[] getRandom(int len);

    String getDevInterfaceVer();

    int installApp(String appPath);

    int uninstallApp(String packageName);

    int updateFirmware(String filePath);

    boolean isOnBase();
}

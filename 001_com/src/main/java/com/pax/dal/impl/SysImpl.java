/*
 * Wraps terminal system services behind ISys. Hardware, serial numbers, clock, sound and version
 * data go through BaseSystemManager, while bar, key, power, permission and install settings go
 * through MiscSettings. Nearly every method catches the service's checked exception, prints the
 * stack trace and returns a fallback instead of throwing. Callers therefore see false, null, an
 * empty string, -1, or true for the enabled and visible queries. One instance serves the process
 * and keeps the context from the first getInstance call; only switchTouchMode and getPedMode use
 * it.
 */
package com.pax.dal.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.pax.api.BaseSystemException;
import com.pax.api.BaseSystemManager;
import com.pax.api.MiscException;
import com.pax.api.MiscSettings;
import com.pax.api.model.BASE_INFO;
import com.pax.dal.ISys;
import com.pax.dal.entity.BaseInfo;
import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.ENavigationKey;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.entity.ETouchMode;
import com.pax.dal.impl.utils.ConvertUtils;
import com.pax.dal.impl.utils.ServiceUtils;

import java.util.HashMap;
import java.util.Map;

class SysImpl implements ISys {

    private Context context;

    private static SysImpl instance = null;

    private SysImpl(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing object and ignore their context argument.
     */
    public static synchronized SysImpl getInstance(Context context) {
        if (instance == null) {
            instance = new SysImpl(context);
        }
        return instance;
    }

    /**
     * Returns true once the service accepts the beep and false on a service error; the enum is
     * turned into the service's own code by getBeepMode.
     */
    public boolean beep(EBeepMode mode, int elapsedTime) {
        try {
            BaseSystemManager.getInstance().beef(mode.getBeepMode(), elapsedTime);
            return true;
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("DefaultLocale")
    public Map<ETermInfoKey, String> getTermInfo() {
        // Filled step by step, so a service error part-way returns the entries already put. A
        // failing readSN yields an empty map, while a failing readVerInfo leaves only SN and
        // MODEL.
        Map<ETermInfoKey, String> info = new HashMap<>();

        try {
            BaseSystemManager manager = BaseSystemManager.getInstance();

            info.put(ETermInfoKey.SN, manager.readSN().trim());

            info.put(ETermInfoKey.MODEL, Build.MODEL.toUpperCase());

            // Must hold at least ten bytes, since indexes 0 to 9 are read below; a shorter array
            // throws ArrayIndexOutOfBoundsException, which is not caught here.
            byte[] version = manager.readVerInfo();

            info.put(ETermInfoKey.SP_VER, ConvertUtils.bcdToStr(version));

            // Has its own try, so a failing custom-version lookup only drops AP_VER and the
            // remaining fields are still filled.
            try {
                info.put(ETermInfoKey.AP_VER, MiscSettings.getFormattedCustomVersion());
            } catch (MiscException e) {
                e.printStackTrace();
            }

            // Each byte is printed as two upper-case hex digits, and a negative byte prints
            // unsigned: (byte)0xF0 becomes F0 and 5 becomes 05.
            info.put(ETermInfoKey.BIOS_VER, String.format("%02x", version[0]).toUpperCase());
            // Two bytes are joined by a space, so bytes 0x1A and 0x05 give "1A 05".
            info.put(ETermInfoKey.MON_VER, String.format("%02x %02x", version[1], version[2]).toUpperCase());
            info.put(ETermInfoKey.MAINB_VER, String.format("%02x", version[3]).toUpperCase());
            info.put(ETermInfoKey.PORTB_CFG, String.format("%02x", version[4]).toUpperCase());
            info.put(ETermInfoKey.EXTB_CFG, String.format("%02x", version[5]).toUpperCase());
            info.put(ETermInfoKey.MAGB_CFG, String.format("%02x", version[6]).toUpperCase());
            info.put(ETermInfoKey.RF_TYPE, String.format("%02x", version[7]).toUpperCase());
            info.put(ETermInfoKey.RPC_VER, String.format("%02x %02x", version[8], version[9]).toUpperCase());


            // A CSN read error stores an empty string rather than dropping the key.
            try {
                info.put(ETermInfoKey.CSN, manager.readCSN().trim());
            } catch (BaseSystemException e) {
                info.put(ETermInfoKey.CSN, "");
            }
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
        return info;
    }

    public byte[] getRandom(int len) {
        try {
            // Returns null when the service fails, so callers must check before using the bytes.
            return BaseSystemManager.getInstance().pciGetRandom(len);
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDevInterfaceVer() {
        // This is the same constant Dal logs when its singleton is created.
        return Dal.DAL_VERSION;
    }


    @Override
    public boolean checkPermission(String permission, String packageName) {
        boolean result = true;
        try {
            // True only when the service returns exactly 1; any other code or a service error
            // gives false. Both strings go to the service as bytes in the platform default
            // charset, and a null argument throws NullPointerException before the call.
            result = MiscSettings.checkPermission(permission.getBytes(), packageName.getBytes()) == 1;
        } catch (MiscException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public void showNavigationBar(boolean show) {
        try {
            // The service takes an invisible or disable flag, so every setter here negates its
            // show or enable argument and each query negates the answer back.
            MiscSettings.setNavigationBarInvisible(!show);
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enableNavigationBar(boolean enable) {
        try {
            MiscSettings.setNavigationBarDisable(!enable);
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isNavigationBarVisible() {
        // Starts true, so a service error reports the bar as visible; the other enabled and
        // visible queries use the same fallback.
        boolean result = true;
        try {
            result = !MiscSettings.isNavigationBarInvisible();
        } catch (MiscException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean isNavigationBarEnabled() {
        boolean result = true;
        try {
            result = !MiscSettings.isNavigationBarDisabled();
        } catch (MiscException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void showStatusBar(boolean show) {
        try {
            MiscSettings.setStatusBarInvisible(!show);
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enableStatusBar(boolean enable) {
        try {
            MiscSettings.setStatusBarDisable(!enable);
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isStatusBarEnabled() {
        boolean result = true;
        try {
            result = !MiscSettings.isStatusBarDisabled();
        } catch (MiscException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean isStatusBarVisible() {
        boolean result = true;
        try {
            result = !MiscSettings.isStatusBarInvisible();
        } catch (MiscException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void resetStatusBar() {
        try {
            MiscSettings.resetStatusBar();
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enablePowerKey(boolean enable) {
        try {
            MiscSettings.setPowerKeyDisable(!enable);
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPowerKeyEnabled() {
        boolean result = true;
        try {
            result = !MiscSettings.isPowerKeyDisabled();
        } catch (MiscException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void setSettingsNeedPassword(boolean need) {
        try {
            MiscSettings.setSettingsNeedPassword(need);
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reboot() {
        try {
            MiscSettings.reboot();
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void shutdown() {
        try {
            MiscSettings.shutdown();
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enableNavigationKey(ENavigationKey navigationKey, boolean enable) {
        try {
            // Only BACK, HOME and RECENT are acted on; a key not listed does nothing.
            switch (navigationKey) {
                case BACK:
                    MiscSettings.setBackKeyDisable(!enable);
                    break;
                case HOME:
                    MiscSettings.setHomeKeyDisable(!enable);
                    break;
                case RECENT:
                    MiscSettings.setRecentKeyDisable(!enable);
                    break;
            }
        } catch (MiscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isNavigationKeyEnabled(ENavigationKey navigationKey) {
        try {
            switch (navigationKey) {
                case BACK:
                    return !MiscSettings.isBackKeyDisabled();
                case HOME:
                    return !MiscSettings.isHomeKeyDisabled();
                case RECENT:
                    return !MiscSettings.isRecentKeyDisabled();
            }
        } catch (MiscException e) {
            e.printStackTrace();
        }
        // Reached on a service error or on a key the switch doesn't handle, and both cases report
        // the key as enabled.
        return true;
    }

    @Override
    public void switchTouchMode(ETouchMode touchMode) {
        // There is no try here, so anything MiscSettings throws reaches the caller; the context is
        // the one stored at construction.
        MiscSettings.switchTouchMode(context, touchMode.getTouchMode());
    }

    @Override
    public String getDate() {
        // Stays empty when the service fails.
        String result = "";
        try {
            result = BaseSystemManager.getInstance().getTime();
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void setDate(String date) {
        try {
            BaseSystemManager.getInstance().setTime(date);
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeCSN(String csn) {
        try {
            BaseSystemManager.getInstance().writeCSN(csn);
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean enableKeyEvent() {
        return MiscSettings.enableKeyEvent();
    }

    @Override
    public boolean disableKeyEvent() {
        return MiscSettings.disableKeyEvent();
    }

    @Override
    public byte[] getTermInfoExt() {
        try {
            return BaseSystemManager.getInstance().getTermInfoExt();
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getAppLogs(String appName, String startTime, String endTime) {
        // Stays -1 when the service call fails; otherwise the service's own result passes through.
        int result = -1;
        try {
            result = MiscSettings.getAppLogs(appName, startTime, endTime);
        } catch (MiscException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean switchSimCard(int slot) {
        boolean result;
        try {
            result = MiscSettings.switchSimCard(slot);
        } catch (MiscException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public String readTUSN() {
        String result = "";
        try {
            result = BaseSystemManager.getInstance().readTUSN().trim();
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int getPedMode() {
        // Reads the same PED mode that Dal checks before handing out a PED or key isolation.
        return ServiceUtils.getPedMode(context);
    }

    @Override
    public BaseInfo getBaseInfo() {
        // Returns null when the service fails or reports no base info; otherwise MAC, PN and SN
        // are copied into the DAL's own BaseInfo type.
        try {
            BASE_INFO baseInfo = BaseSystemManager.getInstance().getBaseInfo();
            if (baseInfo != null) {
                BaseInfo info = new BaseInfo();
                info.setMac(baseInfo.getBaseMAC());
                info.setPn(baseInfo.getBasePN());
                info.setSn(baseInfo.getBaseSN());
                return info;
            }
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 on success and the exception's code on failure; uninstallApp and updateFirmware
     * follow the same rule with a different update mode.
     */
    public int installApp(String appPath) {
        try {
            // update mode 1: install an app
            MiscSettings.update(1, appPath);
        } catch (MiscException e) {
            e.printStackTrace();
            return e.exceptionCode;
        }
        return 0;
    }

    public int uninstallApp(String packageName) {
        try {
            // update mode 2: uninstall an app
            MiscSettings.update(2, packageName);
        } catch (MiscException e) {
            e.printStackTrace();
            return e.exceptionCode;
        }
        return 0;
    }

    public int updateFirmware(String filePath) {
        try {
            // update mode 0: firmware
            MiscSettings.update(0, filePath);
        } catch (MiscException e) {
            e.printStackTrace();
            return e.exceptionCode;
        }
        return 0;
    }

    /**
     * True only when the service reports status 1; any other status or an error gives false.
     */
    public boolean isOnBase() {
        try {
            int status = BaseSystemManager.getInstance().getBaseStatus();
            return status == 1;
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void beep(String path) {
        // The path and the 2 are passed unchanged to soundPlay; a playback error is only printed.
        try {
            BaseSystemManager.getInstance()
                    .soundPlay(path, 2);
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
    }
}

package com.brimenix.os;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;

import com.renrelia.ota.PaxOsUpdateInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/*
 * Stand-in for the terminal's system settings service (the OS side of com.pax.api.MiscSettings).
 * It keeps every setting written to it (bars, keys, key events, PED display, APN, SIM slot, touch
 * mode, shared network, settings password) and answers from that; the Wi-Fi sleep policy goes to
 * Settings.Global, mobile data and the APN show in the mobile NetworkInfo. It plays the OS for the
 * update broadcast (install, uninstall, firmware; result written to the update result file) and for
 * the SIM switch (answered on its ISwitchSimCallback), and keeps a registry of named services. The
 * host reads the power actions (reboot, shutdown) and the update log with history().
 */
public final class PaxSettingsService {
    public static final int SIM_SLOTS = 2;
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static PaxSettingsService instance;
    private static final Map<String, IBinder> services = new HashMap<>();

    private final Map<String, Object> settings = new HashMap<>();
    private final Set<String> installed = new LinkedHashSet<>();
    private final List<String> history = new ArrayList<>();
    private final Context context;
    private final Handler worker;

    private PaxSettingsService(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("settings-standin");
        thread.start();
        worker = new Handler(thread.getLooper());
        // The OS side of PaxOsUpdateInterface: it answers the broadcast on its own thread, since the
        // caller blocks until the result file appears.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                runUpdate(intent.getIntExtra(PaxOsUpdateInterface.EXTRA_MODE, -1),
                        intent.getStringExtra(PaxOsUpdateInterface.EXTRA_FILE_PATH));
            }
        }, new IntentFilter(PaxOsUpdateInterface.PAX_ACTION_PAX_OS_UPDATE), null, worker,
                Context.RECEIVER_EXPORTED);
    }

    public static synchronized PaxSettingsService getInstance() {
        if (instance == null) {
            instance = new PaxSettingsService(ActivityThread.currentApplication());
        }
        return instance;
    }

    /** A process's own services register here; MiscSettings.getService finds them by name. */
    public static synchronized void addService(String name, IBinder binder) {
        services.put(name, binder);
    }

    public static synchronized IBinder getService(String name) {
        IBinder binder = services.get(name);
        if (binder == null && com.pax.neptunelite.provider.InternalService.NAME.equals(name)) {
            // the PAX internal service stand-in starts on first use, as the real one is started
            binder = com.pax.neptunelite.provider.InternalService.getInstance();
        }
        return binder != null ? binder : ServiceManager.getService(name);
    }

    public synchronized void put(String key, Object value) {
        settings.put(key, value);
    }

    public synchronized boolean getBoolean(String key, boolean fallback) {
        Object value = settings.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public synchronized int getInt(String key, int fallback) {
        Object value = settings.get(key);
        return value instanceof Integer ? (Integer) value : fallback;
    }

    public synchronized String getString(String key) {
        Object value = settings.get(key);
        return value == null ? null : value.toString();
    }

    /** Power actions and updates in the order they happened. */
    public synchronized List<String> history() {
        return new ArrayList<>(history);
    }

    public synchronized Set<String> installedPackages() {
        return new LinkedHashSet<>(installed);
    }

    private synchronized void record(String line) {
        history.add(line);
    }

    public void reboot() {
        record("reboot");
        context.sendBroadcast(new Intent(Intent.ACTION_REBOOT));
    }

    public void shutdown() {
        record("shutdown");
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
    }

    /** 1 when the package holds the permission, 0 when not, -1 when no such package exists. */
    public int checkPermission(String permission, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        return pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }

    /** The version text of the running build. */
    public String formattedCustomVersion() {
        return Build.DISPLAY + "_" + Build.VERSION.RELEASE;
    }

    /**
     * Counts the history lines logged between the two times (yyyy-MM-dd HH:mm:ss) for an
     * installed app: -1 no such app, -2 bad time range.
     */
    public synchronized int appLogs(String appName, String startTime, String endTime) {
        if (!isInstalled(appName)) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        try {
            if (format.parse(startTime).after(format.parse(endTime))) {
                return -2;
            }
        } catch (ParseException e) {
            return -2;
        }
        int count = 0;
        for (String line : history) {
            if (line.contains(appName)) {
                count++;
            }
        }
        return count;
    }

    private boolean isInstalled(String packageName) {
        if (installed.contains(packageName)) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The mobile network shows the state and APN the settings give it. */
    public synchronized void setMobileData(boolean on) {
        settings.put("mobile_data", on);
        NetworkInfo info = mobileInfo();
        if (info != null) {
            info.setDetailedState(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, null, getString("apn"));
        }
    }

    /** 1 when the APN is set, 0 for an empty name. */
    public synchronized int switchApn(String apn, String user, String password, String auth) {
        if (apn == null || apn.length() == 0) {
            return 0;
        }
        settings.put("apn", apn);
        settings.put("apn_user", user);
        settings.put("apn_password", password);
        settings.put("apn_auth", auth);
        NetworkInfo info = mobileInfo();
        if (info != null) {
            info.setExtraInfo(apn);
        }
        return 1;
    }

    private NetworkInfo mobileInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    public void setWifiSleepPolicy(int policy) {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, policy);
    }

    public int getWifiSleepPolicy() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_NEVER);
    }

    /**
     * Switches the SIM slot on the worker thread and answers on the callback: false for a slot the
     * terminal does not have.
     */
    public void switchSimCard(final int slot, final IBinder callback) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                boolean done = slot >= 0 && slot < SIM_SLOTS;
                if (done) {
                    put("sim_slot", slot);
                }
                try {
                    ISwitchSimCallback.Stub.asInterface(callback).switchSimDone(done);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Update modes: 0 firmware, 1 install an app, 2 uninstall one. */
    private void runUpdate(int mode, String path) {
        int result;
        if (mode == 0 || mode == 1) {
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile() || file.length() == 0) {
                result = PaxOsUpdateInterface.STATUS_PACKAGE_ERROR;
            } else {
                synchronized (this) {
                    if (mode == 1) {
                        installed.add(file.getName().replaceAll("\\.apk$", ""));
                    } else {
                        settings.put("firmware", file.getName());
                    }
                }
                result = PaxOsUpdateInterface.STATUS_SUCCESS;
            }
        } else if (mode == 2) {
            synchronized (this) {
                result = installed.remove(path) ? PaxOsUpdateInterface.STATUS_SUCCESS
                        : PaxOsUpdateInterface.STATUS_OTHER_ERROR;
            }
        } else {
            result = PaxOsUpdateInterface.STATUS_OTHER_ERROR;
        }
        record("update mode " + mode + " " + path + " -> " + result);
        // Written aside and then renamed, so the waiting caller never reads a half-written file.
        File out = new File(PaxOsUpdateInterface.UPDATE_RESULT);
        File part = new File(out.getPath() + ".part");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(part)) {
            stream.write(new byte[]{(byte) result, (byte) (result >> 8), (byte) (result >> 16),
                    (byte) (result >> 24)});
        } catch (IOException e) {
            e.printStackTrace();
        }
        part.renameTo(out);
    }
}

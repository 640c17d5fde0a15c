package com.brimenix.os;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Stand-in for the terminal's system settings service (the OS side of com.pax.api.MiscSettings).
 * It keeps every setting written to it (bars, keys, key events, PED display, APN, SIM slot, touch
 * mode, shared network, settings password) and answers from that; the Wi-Fi sleep policy goes to
 * Settings.Global and the APN shows in the mobile NetworkInfo. It plays the OS for the
 * update broadcast (install, uninstall, firmware; result written to the update result file) and for
 * the SIM switch (answered on its ISwitchSimCallback), and keeps a registry of named services. The
 * host reads the power actions (reboot, shutdown) and the update log with history().
 */
public final class PaxSettingsService {
    public static final int SIM_SLOTS = 2;
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static PaxSettingsService instance;
    private static final Map<String, IBinder> services = new HashMap<>();
    private static long internalServiceUpAt;

    private final Map<String, Object> settings = new HashMap<>();
    private final Set<String> installed = new LinkedHashSet<>();
    private final List<String> history = new ArrayList<>();
    private final List<Long> historyTimes = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "settings-standin");
        thread.setDaemon(true);
        return thread;
    });

    private PaxSettingsService() {
    }

    /** The running app, which the system side serves. */
    private static Context app() {
        return ActivityThread.currentApplication();
    }

    public static synchronized PaxSettingsService getInstance() {
        if (instance == null) {
            instance = new PaxSettingsService();
        }
        return instance;
    }

    /**
     * The context the system's own calls run with: the app's, except that the update broadcast goes
     * straight to the system side on its worker thread, as it would in the system process (the
     * caller blocks until the result file appears, so it must not wait for the app's main thread).
     */
    public Context systemContext() {
        return new ContextWrapper(app()) {
            @Override
            public void sendBroadcast(Intent intent) {
                if (PaxOsUpdateInterface.PAX_ACTION_PAX_OS_UPDATE.equals(intent.getAction())) {
                    final int mode = intent.getIntExtra(PaxOsUpdateInterface.EXTRA_MODE, -1);
                    final String path = intent.getStringExtra(PaxOsUpdateInterface.EXTRA_FILE_PATH);
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            runUpdate(mode, path);
                        }
                    });
                } else {
                    super.sendBroadcast(intent);
                }
            }
        };
    }

    /** A process's own services register here; MiscSettings.getService finds them by name. */
    public static synchronized void addService(String name, IBinder binder) {
        services.put(name, binder);
    }

    /** The PAX internal service is still starting, and not found, until this uptime (ms). */
    public static synchronized void startInternalServiceAt(long uptimeMillis) {
        internalServiceUpAt = uptimeMillis;
    }

    public static synchronized IBinder getService(String name) {
        if (com.pax.neptunelite.provider.InternalService.NAME.equals(name)
                && SystemClock.uptimeMillis() < internalServiceUpAt) {
            return null;
        }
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

    /** Power actions and updates in the order they happened. */
    public synchronized List<String> history() {
        return new ArrayList<>(history);
    }

    public synchronized Set<String> installedPackages() {
        return new LinkedHashSet<>(installed);
    }

    private synchronized void record(String line) {
        history.add(line);
        historyTimes.add(System.currentTimeMillis());
    }

    public void reboot() {
        record("reboot");
        app().sendBroadcast(new Intent(Intent.ACTION_REBOOT));
    }

    public void shutdown() {
        record("shutdown");
        app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
    }

    /** 1 when the package holds the permission, 0 when not, -1 when no such package exists. */
    public int checkPermission(String permission, String packageName) {
        PackageManager pm = app().getPackageManager();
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
     * Counts the system log lines about an installed app logged between the two times
     * (yyyy-MM-dd HH:mm:ss): -1 no such app, -2 bad time range.
     */
    public synchronized int appLogs(String appName, String startTime, String endTime) {
        if (!isInstalled(appName)) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        long start;
        long end;
        try {
            start = format.parse(startTime).getTime();
            end = format.parse(endTime).getTime() + 999;
        } catch (ParseException e) {
            return -2;
        }
        if (start > end) {
            return -2;
        }
        int count = 0;
        for (int i = 0; i < history.size(); i++) {
            long time = historyTimes.get(i);
            if (history.get(i).contains(appName) && time >= start && time <= end) {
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
            app().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public synchronized void setMobileData(boolean on) {
        settings.put("mobile_data", on);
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
        // the mobile network now runs over this APN
        NetworkInfo info = mobileInfo();
        if (info != null) {
            info.setExtraInfo(apn);
        }
        return 1;
    }

    private NetworkInfo mobileInfo() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    public void setWifiSleepPolicy(int policy) {
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, policy);
    }

    /**
     * Switches the SIM slot on the worker thread and answers on the callback: false for a slot the
     * terminal does not have.
     */
    public void switchSimCard(final int slot, final IBinder callback) {
        worker.execute(new Runnable() {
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
        record("update mode " + mode + " " + (path == null ? null : new File(path).getName()) + " -> " + result);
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

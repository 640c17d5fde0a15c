/*
 * Gives callers handles to a provider service and answers device queries through it. A single
 * static provider proxy is cached and shared by every method here. Each getter first checks that
 * the proxy's binder is alive and answers a ping, and rebinds through getInternalServiceProvider
 * if not. Each remote call gets one retry with a fresh provider after a RemoteException.
 * getInternalServiceProvider finds the service by intent action, asks it to start and polls a
 * named lookup until a binder appears, while showMsgByNep broadcasts a notice naming the app and
 * the disabled module.
 */
package com.pax.dal.impl.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;

import com.pax.api.MiscException;
import com.pax.api.MiscSettings;
import com.pax.neptunelite.internalserviceinterface.DeviceInfo;
import com.pax.neptunelite.internalserviceinterface.InternalServiceProvider;
import com.pax.neptunelite.internalserviceinterface.LockController;
import com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider;

import java.util.List;

public class ServiceUtils {
    /**
     * Null until the first call, and replaced whenever its binder is found dead or a remote call
     * through it throws.
     */
    private static InternalServiceProvider internalServiceProvider = null;

    /**
     * 获取LockController对象
     *
     * @param context 上下文对象
     * @return LockController
     */
    public static LockController getLockController(Context context) {
        LockController lockController = null;
        // Rebinding first avoids calling a proxy whose remote process has died;
        // getInternalServiceProvider returns only once it holds a binder, so the field is non-null
        // afterwards.
        if (internalServiceProvider == null
                || internalServiceProvider.asBinder().isBinderAlive() == false
                || internalServiceProvider.asBinder().pingBinder() == false) {
            internalServiceProvider = getInternalServiceProvider(context);
        }
        try {
            lockController = internalServiceProvider.getLockController();
        } catch (RemoteException e) {
            e.printStackTrace();
            // One retry with a fresh provider; if that also throws, the method returns null, and
            // it also returns null when the service itself hands back no controller, so callers
            // must handle null.
            internalServiceProvider = getInternalServiceProvider(context);
            try {
                lockController = internalServiceProvider.getLockController();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
        return lockController;
    }

    /**
     * 获取SlotAllocatorProvider对象
     *
     * @param context 上下文对象
     * @return SlotAllocatorProvider
     */
    public static SlotAllocatorProvider getSlotAllocatorProvider(Context context) {
        SlotAllocatorProvider slotAllocatorProvider = null;
        if (internalServiceProvider == null
                || internalServiceProvider.asBinder().isBinderAlive() == false
                || internalServiceProvider.asBinder().pingBinder() == false) {
            internalServiceProvider = getInternalServiceProvider(context);
        }
        try {
            slotAllocatorProvider = internalServiceProvider.getSlotAllocatorProvider();
        } catch (RemoteException e) {
            e.printStackTrace();
            // Same single retry as getLockController; a second failure leaves the result null.
            internalServiceProvider = getInternalServiceProvider(context);
            try {
                slotAllocatorProvider = internalServiceProvider.getSlotAllocatorProvider();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
        return slotAllocatorProvider;
    }

    /**
     * Asks the device-info service whether moduleName is enabled for this app's package name, and
     * returns false only when the service says no, after sending a notice through showMsgByNep.
     */
    public static boolean isModuleEnable(String moduleName, Context context) {
        DeviceInfo deviceInfo = null;
        boolean enabled = true;
        if (internalServiceProvider == null
                || internalServiceProvider.asBinder().isBinderAlive() == false
                || internalServiceProvider.asBinder().pingBinder() == false) {
            internalServiceProvider = getInternalServiceProvider(context);
        }
        try {
            deviceInfo = internalServiceProvider.getDeviceInfo();
            if (deviceInfo.getDeviceEnable(context.getPackageName(), moduleName) == false) {
                showMsgByNep(context, moduleName);
                enabled = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            internalServiceProvider = getInternalServiceProvider(context);
            try {
                deviceInfo = internalServiceProvider.getDeviceInfo();
                if (deviceInfo.getDeviceEnable(context.getPackageName(), moduleName) == false) {
                    showMsgByNep(context, moduleName);
                    enabled = false;
                }
            } catch (RemoteException e1) {
                e1.printStackTrace();
                // When both attempts throw, the module is reported as enabled, so a failed lookup
                // does not block it.
                return true;
            }
        }
        return enabled;
    }

    public static int getPedMode(Context context) {
        DeviceInfo deviceInfo = null;
        // Default used when the lookup fails; after the range check only 1, 2 or 3 can be
        // returned, e.g. a reported 0 or 4 becomes 1.
        int pedMode = 1;
        if (internalServiceProvider == null
                || internalServiceProvider.asBinder().isBinderAlive() == false
                || internalServiceProvider.asBinder().pingBinder() == false) {
            internalServiceProvider = getInternalServiceProvider(context);
        }
        try {
            deviceInfo = internalServiceProvider.getDeviceInfo();
            pedMode = deviceInfo.getPedMode();
            // Unknown modes fall back to mode 1
            if (pedMode != 1 && pedMode != 2 && pedMode != 3) {
                pedMode = 1;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            internalServiceProvider = getInternalServiceProvider(context);
            try {
                deviceInfo = internalServiceProvider.getDeviceInfo();
                pedMode = deviceInfo.getPedMode();
                if (pedMode != 1 && pedMode != 2 && pedMode != 3) {
                    pedMode = 1;
                }
            } catch (RemoteException e1) {
                e1.printStackTrace();
                // A second failure also yields mode 1.
                return 1;
            }
        }

        return pedMode;
    }

    /**
     * Resolves the service by intent action. An explicit start intent is built only when exactly
     * one installed service matches; with zero or several matches a toast is shown and the loop
     * below only polls, without starting anything.
     */
    public static InternalServiceProvider getInternalServiceProvider(Context context) {
        IBinder iBinder = null;
        Intent intent = new Intent("com.pax.neptunelite.provider.InternalServiceProvider");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);

        Intent startIntent = null;
        if (services != null && services.size() == 1) {
            ResolveInfo serviceInfo = services.get(0);

            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            startIntent = new Intent(intent);
            startIntent.setComponent(component);
        }

        if (startIntent == null) {
            Toast.makeText(context, "Need Neptune", Toast.LENGTH_SHORT).show();
        }

        /*
         * Set the maximum waiting time
         */
        int times = 0;
        // Polls every 200 ms and, when a start intent was built, asks for the service to be started
        // on each pass. After 15 failed polls, about 3 seconds, the whole process exits.
        while (true) {
            try {
                // Looks the binder up by service name through MiscSettings; a MiscException is
                // logged and treated like a missing binder, so polling continues.
                iBinder = MiscSettings.getService("com.pax.neptunelite.provider.InternalServiceProvider");
            } catch (MiscException e) {
                e.printStackTrace();
            }
            if (iBinder != null) {
                break;
            }
            if (startIntent != null) {
                // Sent again on every failed poll; startService on a service that is already
                // running only delivers another start request to it.
                context.startService(startIntent);
            }
            SystemClock.sleep(200);
            times++;
            if (times >= 15) {
                Toast.makeText(context, "Need update your Android OS!", Toast.LENGTH_SHORT).show();
                System.exit(0);// Kill current process
            }
        }
        // Wraps the binder as the local Stub object if it lives in this process, otherwise as a
        // proxy that sends transactions to it.
        return InternalServiceProvider.Stub.asInterface(iBinder);
    }

    /**
     * Looks up this app's label, which stays empty if the package lookup fails. The broadcast text
     * is the label, a blank line, then the module name and " disabled!", e.g. label Demo and
     * module PRINTER give Demo, a blank line, then PRINTER disabled!.
     */
    public static void showMsgByNep(Context context, String moduleName) {
        String packName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        String packLabel = "";
        try {
            ai = pm.getApplicationInfo(packName, 0);
            packLabel = (String) pm.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        context.sendBroadcast(new Intent("IPP_MESSAGE_SHOW").putExtra("IPP_MSG", packLabel + "\n\n" + moduleName + " disabled!"));
    }
}

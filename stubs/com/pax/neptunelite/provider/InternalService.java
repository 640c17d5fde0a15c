package com.pax.neptunelite.provider;

import android.os.Bundle;

import com.brimenix.os.PaxSettingsService;
import com.pax.neptunelite.internalserviceinterface.AllocatedKey;
import com.pax.neptunelite.internalserviceinterface.DeviceInfo;
import com.pax.neptunelite.internalserviceinterface.InternalServiceProvider;
import com.pax.neptunelite.internalserviceinterface.LockController;
import com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the PAX internal service ("com.pax.neptunelite.provider.InternalServiceProvider")
 * that the DAL reaches through MiscSettings.getService: DeviceInfo (the PED mode and which modules
 * each app may use), LockController (one allocator lock, held by one session at a time) and
 * SlotAllocatorProvider (which physical PED slot each app's logical key id of each key type and
 * sub type is bound to). Slots 1..SLOTS of a type and sub type are shared by all apps; a slot is
 * first reserved (preallocate) by a session and then bound (setAllocated); a reservation the
 * session did not bind is dropped when it releases the lock.
 */
public final class InternalService extends InternalServiceProvider.Stub {
    public static final String NAME = "com.pax.neptunelite.provider.InternalServiceProvider";
    public static final int SLOTS = 100;
    /** The reserved slot is no longer this session's: the caller reserves another one. */
    public static final int ERR_NOT_RESERVED = -16;

    private static InternalService instance;

    private int pedMode = 1;
    private final Map<String, Boolean> disabled = new HashMap<>();
    private final List<AllocatedKey> table = new ArrayList<>();
    private final Map<AllocatedKey, String> reservedBy = new IdentityHashMap<>();
    private String lockOwner;

    private final DeviceInfo deviceInfo = new DeviceInfo.Stub() {
        @Override
        public boolean getDeviceEnable(String packName, String moduleName) {
            synchronized (InternalService.this) {
                return !disabled.containsKey(packName + "/" + moduleName);
            }
        }

        @Override
        public int getPedMode() {
            synchronized (InternalService.this) {
                return pedMode;
            }
        }
    };

    private final LockController lock = new LockController.Stub() {
        @Override
        public int getLock(Bundle data) {
            return acquire(session(data));
        }

        @Override
        public int releaseLock(Bundle data) {
            return release(session(data));
        }
    };

    private final SlotAllocatorProvider slots = new SlotAllocatorProvider.Stub() {
        @Override
        public int find(Bundle b) {
            synchronized (InternalService.this) {
                AllocatedKey k = bound(b.getString("KEY_PACKAGE_NAME"), b.getInt("KEY_TYPE"),
                        b.getInt("KEY_SUB_TYPE"), b.getInt("KEY_LOGICAL_ID"));
                return k == null ? -1 : k.getPhysicalId();
            }
        }

        @Override
        public int preallocate(Bundle b) {
            synchronized (InternalService.this) {
                int type = b.getInt("KEY_TYPE");
                int sub = b.getInt("KEY_SUB_TYPE");
                for (int slot = 1; slot <= SLOTS; slot++) {
                    if (holder(type, sub, slot) == null) {
                        AllocatedKey k = new AllocatedKey();
                        k.setPackageName(b.getString("KEY_PACKAGE_NAME"));
                        reservedBy.put(k, b.getString("KEY_SESSION_ID", ""));
                        k.setType(type);
                        k.setSubType(sub);
                        k.setPhysicalId(slot);
                        k.setReserved(true);
                        table.add(k);
                        return slot;
                    }
                }
                return -2;
            }
        }

        @Override
        public int setAllocated(Bundle b) {
            synchronized (InternalService.this) {
                String pkg = b.getString("KEY_PACKAGE_NAME");
                int type = b.getInt("KEY_TYPE");
                int sub = b.getInt("KEY_SUB_TYPE");
                int logical = b.getInt("KEY_LOGICAL_ID");
                int physical = b.getInt("KEY_PHYSICAL_ID");
                AllocatedKey old = bound(pkg, type, sub, logical);
                if (old != null) {
                    return old.getPhysicalId() == physical ? 0 : -3;
                }
                AllocatedKey k = holder(type, sub, physical);
                if (k == null || !k.isReserved() || !b.getString("KEY_SESSION_ID", "").equals(reservedBy.get(k))) {
                    return ERR_NOT_RESERVED;
                }
                reservedBy.remove(k);
                k.setLogicalId(logical);
                k.setReserved(false);
                return 0;
            }
        }

        @Override
        public int deallocate(Bundle b) {
            synchronized (InternalService.this) {
                AllocatedKey k = bound(b.getString("KEY_PACKAGE_NAME"), b.getInt("KEY_TYPE"),
                        b.getInt("KEY_SUB_TYPE"), b.getInt("KEY_LOGICAL_ID"));
                return k != null && table.remove(k) ? 0 : -1;
            }
        }

        @Override
        public int deallocateAll(Bundle b) {
            synchronized (InternalService.this) {
                int n = 0;
                for (Iterator<AllocatedKey> it = table.iterator(); it.hasNext(); ) {
                    if (it.next().getPackageName().equals(b.getString("KEY_PACKAGE_NAME"))) {
                        it.remove();
                        n++;
                    }
                }
                return n;
            }
        }

        @Override
        public List<AllocatedKey> getAllocatedKeys(Bundle b) {
            synchronized (InternalService.this) {
                List<AllocatedKey> out = new ArrayList<>();
                String pkg = b.getString("KEY_PACKAGE_NAME");
                for (AllocatedKey k : table) {
                    // no package name: the keys of every app
                    if (!k.isReserved() && k.getType() == b.getInt("KEY_TYPE")
                            && (pkg == null || k.getPackageName().equals(pkg))) {
                        out.add(k);
                    }
                }
                return out;
            }
        }
    };

    private InternalService() {
    }

    /** The service, registered under NAME on first use. */
    public static synchronized InternalService getInstance() {
        if (instance == null) {
            instance = new InternalService();
            PaxSettingsService.addService(NAME, instance);
        }
        return instance;
    }

    /** PED mode 1 internal/external PED only, 2 key isolation only, 3 both. */
    public synchronized void setPedMode(int mode) {
        pedMode = mode;
    }

    /** Switches a module ("PED", "PICC", ...) off or on for one app. */
    public synchronized void setModuleEnabled(String packName, String moduleName, boolean enabled) {
        if (enabled) {
            disabled.remove(packName + "/" + moduleName);
        } else {
            disabled.put(packName + "/" + moduleName, true);
        }
    }

    /** Who holds the allocator lock (a session id), or null. */
    public synchronized String lockOwner() {
        return lockOwner;
    }

    @Override
    public SlotAllocatorProvider getSlotAllocatorProvider() {
        return slots;
    }

    @Override
    public LockController getLockController() {
        return lock;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    private static String session(Bundle b) {
        return b == null ? "" : b.getString("KEY_SESSION_ID", "");
    }

    /** 0 once the session holds the lock; -1 when another session keeps it for 3 s. */
    private synchronized int acquire(String session) {
        long end = System.currentTimeMillis() + 3000;
        while (lockOwner != null && !lockOwner.equals(session)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        lockOwner = session;
        return 0;
    }

    private synchronized int release(String session) {
        if (lockOwner == null || !lockOwner.equals(session)) {
            return -1;
        }
        lockOwner = null;
        for (Iterator<AllocatedKey> it = table.iterator(); it.hasNext(); ) {
            AllocatedKey k = it.next();
            if (k.isReserved() && session.equals(reservedBy.get(k))) {
                reservedBy.remove(k);
                it.remove();
            }
        }
        notifyAll();
        return 0;
    }

    private AllocatedKey bound(String pkg, int type, int sub, int logical) {
        for (AllocatedKey k : table) {
            if (!k.isReserved() && k.getType() == type && k.getSubType() == sub
                    && k.getLogicalId() == logical && k.getPackageName().equals(pkg)) {
                return k;
            }
        }
        return null;
    }

    private AllocatedKey holder(int type, int sub, int slot) {
        for (AllocatedKey k : table) {
            if (k.getType() == type && k.getSubType() == sub && k.getPhysicalId() == slot) {
                return k;
            }
        }
        return null;
    }
}

package com.pax.dal.impl.pedkeyisolation;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.pax.dal.entity.EPedKeySort;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.impl.utils.Utils;
import com.pax.dal.pedkeyisolation.ISlotAllocator;
import com.pax.neptunelite.internalserviceinterface.LockController;
import com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider;

import java.security.SecureRandom;

/**
 * Hands out the slot allocator of each PED key type and the service's allocator lock. The key
 * types of the service are TLK 1 and the EPedKeySort ids (TIK 2, TMK 3, TWK 4, RSA 5, AES 6,
 * SM2 7); TMK, TWK and SM2 take the sub type of the key. All requests of this manager share one
 * session id, made from the process id and a random seed.
 */
public class NepPedSlotAllocatorManager {

    private static NepPedSlotAllocatorManager instance;

    private final Context context;
    private final byte[] sessionSeed = new byte[8];
    private ISlotAllocator rsaSlotAllocator;
    private ISlotAllocator aesSlotAllocator;

    private NepPedSlotAllocatorManager(Context context) {
        this.context = context;
        new SecureRandom().nextBytes(sessionSeed);
    }

    public static synchronized NepPedSlotAllocatorManager getInstance(Context context) {
        if (instance == null) {
            instance = new NepPedSlotAllocatorManager(context);
        }
        return instance;
    }

    public SlotAllocatorProvider getSlotAllocatorProvider() {
        return ServiceUtils.getSlotAllocatorProvider(context);
    }

    public ISlotAllocator getTLKSlotAllocator() {
        return Type1SlotAllocator.getInstance(context, sessionSeed, getSlotAllocatorProvider());
    }

    public ISlotAllocator getTIKSlotAllocator() {
        return Type2SlotAllocator.getInstance(context, sessionSeed, getSlotAllocatorProvider());
    }

    /** subType 1 TMK, 2 SM4 TMK. */
    public ISlotAllocator getTMKSlotAllocator(int subType) {
        return Type3SlotAllocator.getInstance(context, sessionSeed, getSlotAllocatorProvider(), subType);
    }

    /** subType 1..6: TPK, TAK, TDK, SM4 TPK, SM4 TAK, SM4 TDK. */
    public ISlotAllocator getTWKSlotAllocator(int subType) {
        return Type4SlotAllocator.getInstance(context, sessionSeed, getSlotAllocatorProvider(), subType);
    }

    /** subType 1 public key, 2 private key. */
    public ISlotAllocator getSM2SlotAllocator(int subType) {
        return Type7SlotAllocator.getInstance(context, sessionSeed, getSlotAllocatorProvider(), subType);
    }

    public synchronized ISlotAllocator getRSASlotAllocator() {
        if (rsaSlotAllocator == null) {
            rsaSlotAllocator = new FixedTypeSlotAllocator(context, sessionSeed, getSlotAllocatorProvider(),
                    EPedKeySort.RSA.getId());
        }
        return rsaSlotAllocator;
    }

    public synchronized ISlotAllocator getAESSlotAllocator() {
        if (aesSlotAllocator == null) {
            aesSlotAllocator = new FixedTypeSlotAllocator(context, sessionSeed, getSlotAllocatorProvider(),
                    EPedKeySort.AES.getId());
        }
        return aesSlotAllocator;
    }

    private Bundle lockRequest() {
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context, sessionSeed));
        return params;
    }

    /** The service's answer (0 = held), or -1 when the service can't be reached. */
    public int getSlotAllocatorLock() {
        LockController lock = ServiceUtils.getLockController(context);
        if (lock == null) {
            return -1;
        }
        try {
            return lock.getLock(lockRequest());
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void releaseSlotAllocatorLock() {
        LockController lock = ServiceUtils.getLockController(context);
        if (lock == null) {
            return;
        }
        try {
            lock.releaseLock(lockRequest());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

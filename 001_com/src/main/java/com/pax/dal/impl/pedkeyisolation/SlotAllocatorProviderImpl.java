/*
 * Adapts the service binder to the ISlotAllocatorProvider calls the allocators use. Each int call
 * forwards its Bundle unchanged and returns the service's answer. getAllocatedKeys copies each
 * AllocatedKey into an AllocatedKeyInfo. One static wrapper is kept and swapped whenever
 * getInstance is given a different binder, so allocators holding the same binder share it.
 */
package com.pax.dal.impl.pedkeyisolation;

import android.os.Bundle;
import android.os.RemoteException;

import com.pax.dal.entity.AllocatedKeyInfo;
import com.pax.dal.pedkeyisolation.ISlotAllocatorProvider;
import com.pax.neptunelite.internalserviceinterface.AllocatedKey;
import com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * ISlotAllocatorProvider over the service's SlotAllocatorProvider binder. A call that fails to
 * reach the service answers -1 (an empty list for getAllocatedKeys).
 */
public class SlotAllocatorProviderImpl implements ISlotAllocatorProvider {

    private static SlotAllocatorProviderImpl instance;
    private final SlotAllocatorProvider provider;

    private SlotAllocatorProviderImpl(SlotAllocatorProvider provider) {
        this.provider = provider;
    }

    /** One instance per provider binder; a new binder replaces the old instance. */
    public static synchronized SlotAllocatorProviderImpl getInstance(SlotAllocatorProvider provider) {
        // Compared by identity, not equals. Passing a null provider builds a wrapper whose calls
        // hit a NullPointerException, which the catches below turn into -1.
        if (instance == null || instance.provider != provider) {
            instance = new SlotAllocatorProviderImpl(provider);
        }
        return instance;
    }

    @Override
    public int find(Bundle params) {
        try {
            return provider.find(params);
        } catch (RemoteException | RuntimeException e) {
            e.printStackTrace();
            // Callers can't tell this -1 from a -1 that the service itself returns.
            return -1;
        }
    }

    @Override
    public int preallocate(Bundle params) {
        try {
            return provider.preallocate(params);
        } catch (RemoteException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int setAllocated(Bundle params) {
        try {
            return provider.setAllocated(params);
        } catch (RemoteException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int deallocate(Bundle params) {
        try {
            return provider.deallocate(params);
        } catch (RemoteException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int deallocateAll(Bundle params) {
        try {
            return provider.deallocateAll(params);
        } catch (RemoteException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public List<AllocatedKeyInfo> getAllocatedKeys(Bundle params) {
        // Made before the call, so a failure returns what was copied so far, which is empty if the
        // call failed before the loop.
        List<AllocatedKeyInfo> list = new ArrayList<>();
        try {
            List<AllocatedKey> keys = provider.getAllocatedKeys(params);
            // A null list from the binder, as when the service wrote none, gives an empty list.
            if (keys != null) {
                for (AllocatedKey key : keys) {
                    // Only the logical id, physical id and sub type are copied across.
                    AllocatedKeyInfo info = new AllocatedKeyInfo();
                    info.setLogicalId(key.getLogicalId());
                    info.setPhysicalId(key.getPhysicalId());
                    info.setSubType(key.getSubType());
                    list.add(info);
                }
            }
        } catch (RemoteException | RuntimeException e) {
            e.printStackTrace();
        }
        return list;
    }
}

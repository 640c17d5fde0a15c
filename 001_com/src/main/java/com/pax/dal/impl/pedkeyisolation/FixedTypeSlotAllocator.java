/*
 * Maps the logical key ids of one fixed key type to physical PED slots by asking the slot service.
 * Each call starts from request(), which carries the calling package, a session id derived from
 * the shared seed, and the key type. The call then adds the logical and physical ids it needs and
 * hands the Bundle to the provider from getProvider(). No field changes after construction, so one
 * instance can serve every call for its type, and results come back from the provider unchanged.
 */
package com.pax.dal.impl.pedkeyisolation;

import android.content.Context;
import android.os.Bundle;

import com.pax.dal.impl.utils.Utils;
import com.pax.dal.pedkeyisolation.ANepSlotAllocator;
import com.pax.dal.pedkeyisolation.ISlotAllocatorProvider;
import com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider;

/**
 * Slot allocator for a key type with sub type 0 and no local answer for logical id 0, as
 * Type2SlotAllocator, for the types that have no class of their own (5 RSA, 6 AES).
 */
class FixedTypeSlotAllocator extends ANepSlotAllocator {

    private final Context context;
    private final byte[] sessionSeed;
    private final SlotAllocatorProvider slotProvider;
    private final int keyType;

    FixedTypeSlotAllocator(Context context, byte[] sessionSeed, SlotAllocatorProvider slotProvider, int keyType) {
        this.context = context;
        this.sessionSeed = sessionSeed;
        this.slotProvider = slotProvider;
        this.keyType = keyType;
    }

    /**
     * A fresh Bundle per call, so ids added by one call never leak into the next; the session id
     * is recomputed from context and seed each time.
     */
    private Bundle request() {
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context, sessionSeed));
        params.putInt("KEY_TYPE", keyType);
        params.putInt("KEY_SUB_TYPE", 0);
        return params;
    }

    @Override
    public int find(int logicalAddr) {
        Bundle params = request();
        params.putInt("KEY_LOGICAL_ID", logicalAddr);
        // The provider's int is returned as is, so a -1 from a failed binder call reaches the
        // caller unchanged.
        return getProvider().find(params);
    }

    @Override
    public int preallocate() {
        // Preallocation sends no logical id, only package, session, type and sub type.
        return getProvider().preallocate(request());
    }

    @Override
    public int setAllocated(int logicalAddr, int phyAddr) {
        Bundle params = request();
        params.putInt("KEY_LOGICAL_ID", logicalAddr);
        params.putInt("KEY_PHYSICAL_ID", phyAddr);
        return getProvider().setAllocated(params);
    }

    @Override
    public int deallocate(int logicalAddr) {
        Bundle params = request();
        params.putInt("KEY_LOGICAL_ID", logicalAddr);
        return getProvider().deallocate(params);
    }

    /**
     * Asked on every call; SlotAllocatorProviderImpl keeps reusing its wrapper while slotProvider
     * is the same binder, and builds a new one otherwise.
     */
    public ISlotAllocatorProvider getProvider() {
        return SlotAllocatorProviderImpl.getInstance(slotProvider);
    }
}

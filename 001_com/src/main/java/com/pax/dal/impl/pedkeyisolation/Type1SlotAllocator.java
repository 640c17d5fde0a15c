/*
 * Maps logical key slot ids for key type 1, sub type 0, to physical slots by handing every request
 * to a provider obtained from SlotAllocatorProviderImpl. One shared instance is built on the first
 * getInstance call and keeps that call's context, seed and provider. Each operation builds a new
 * Bundle that tags the request with the caller's package name, a session id derived from the seed
 * and the fixed type pair. It then returns the provider's int result unchanged.
 */
package com.pax.dal.impl.pedkeyisolation;

import android.content.Context;
import android.os.Bundle;

import com.pax.dal.impl.utils.Utils;
import com.pax.dal.pedkeyisolation.ANepSlotAllocator;
import com.pax.dal.pedkeyisolation.ISlotAllocatorProvider;
import com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider;

/**
 * Slot allocator for key type 1 (sub type 0).
 */
class Type1SlotAllocator extends ANepSlotAllocator {

    /**
     * Shared instance; it stays null until the first getInstance call.
     */
    private static Type1SlotAllocator instance;

    private Context context;
    /**
     * Seed handed to Utils.getSessionId on every request, so the session id is worked out again on
     * each call rather than stored.
     */
    private byte[] sessionSeed;
    private SlotAllocatorProvider slotProvider;


    private Type1SlotAllocator(Context context, byte[] sessionSeed, SlotAllocatorProvider slotProvider) {
        this.context = context;
        this.sessionSeed = sessionSeed;
        this.slotProvider = slotProvider;
    }

    /**
     * Only the first call's arguments take effect. Later calls return the existing instance and
     * ignore the context, seed and provider they pass.
     */
    public static synchronized Type1SlotAllocator getInstance(Context context, byte[] sessionSeed, SlotAllocatorProvider slotProvider) {
        if (instance == null) {
            instance = new Type1SlotAllocator(context, sessionSeed, slotProvider);
        }
        return instance;
    }

    //------------------------------------------------------------------------------------------------------------------
//	find 
//------------------------------------------------------------------------------------------------------------------

    @Override
    public int find(int logicalAddr) {
        // A logical id of 0 returns 0 at once, so no Bundle is built and the provider is never
        // asked about it.
        if (logicalAddr == 0) {// logical id 0 maps to 0 without asking the provider
            return 0;
        }
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context , sessionSeed));
        // Type 1 and sub type 0 are fixed here, so every request from this class is scoped to that
        // pair.
        params.putInt("KEY_TYPE", 1);
        params.putInt("KEY_SUB_TYPE", 0);
        params.putInt("KEY_LOGICAL_ID", logicalAddr);
        // The provider's result is returned as is; this class neither checks nor translates it.
        return getProvider().find(params);
    }
//------------------------------------------------------------------------------------------------------------------
//	preallocate
//------------------------------------------------------------------------------------------------------------------

    @Override
    public int preallocate() {
        // No logical id is sent. Only the package, session and type pair describe the request.
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context, sessionSeed));
        params.putInt("KEY_TYPE", 1);
        params.putInt("KEY_SUB_TYPE", 0);
        return getProvider().preallocate(params);
    }
//------------------------------------------------------------------------------------------------------------------
//	setAllocated
//------------------------------------------------------------------------------------------------------------------

    @Override
    public int setAllocated(int logicalAddr, int phyAddr) {
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context, sessionSeed));
        params.putInt("KEY_TYPE", 1);
        params.putInt("KEY_SUB_TYPE", 0);
        params.putInt("KEY_LOGICAL_ID", logicalAddr);
        // setAllocated is the only operation here that sends KEY_PHYSICAL_ID alongside the logical
        // id.
        params.putInt("KEY_PHYSICAL_ID", phyAddr);
        return getProvider().setAllocated( params);
    }
//------------------------------------------------------------------------------------------------------------------
//	deallocate
//------------------------------------------------------------------------------------------------------------------

    @Override
    public int deallocate(int logicalAddr) {
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context, sessionSeed));
        params.putInt("KEY_TYPE", 1);
        params.putInt("KEY_SUB_TYPE", 0);
        params.putInt("KEY_LOGICAL_ID", logicalAddr);
        return getProvider().deallocate(params);
    }

    /**
     * The provider wrapper is looked up on every call rather than cached, always from the
     * slotProvider stored when the instance was built.
     */
    public ISlotAllocatorProvider getProvider() {
        return SlotAllocatorProviderImpl.getInstance(slotProvider);
    }

    public int deallocateAll() {
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        // No KEY_TYPE or KEY_SUB_TYPE is put in this Bundle, so the request is scoped only by
        // package name and session id, not by type 1.
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context, sessionSeed));
        return getProvider().deallocateAll(params);
    }
}

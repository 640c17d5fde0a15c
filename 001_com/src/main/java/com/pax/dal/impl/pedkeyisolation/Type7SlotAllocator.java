/*
 * Maps logical key slot ids for key type 7 to physical slots, using a caller-chosen sub type, by
 * sending each request to a provider from SlotAllocatorProviderImpl. There is one shared instance,
 * and each getInstance call overwrites its context, seed, provider and sub type. Any holder
 * therefore acts with the values of the latest call. Every operation builds a fresh Bundle with
 * package name, a session id derived from the seed, type 7, the current sub type and any ids, and
 * returns the provider's int result unchanged.
 */
package com.pax.dal.impl.pedkeyisolation;

import android.content.Context;
import android.os.Bundle;

import com.pax.dal.impl.utils.Utils;
import com.pax.dal.pedkeyisolation.ANepSlotAllocator;
import com.pax.dal.pedkeyisolation.ISlotAllocatorProvider;
import com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider;

/**
 * Slot allocator for key type 7; the sub type is given on each getInstance call.
 */
class Type7SlotAllocator extends ANepSlotAllocator {

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static Type7SlotAllocator instance;

    private Context context;
    private byte[] sessionSeed;
    private SlotAllocatorProvider slotProvider;
    /**
     * Sub type sent with each typed request; it is replaced whenever getInstance is called.
     */
    private int subType;

    /**
     * Creates an instance with no fields set; getInstance assigns them at once.
     */
    private Type7SlotAllocator() {
    }

    /**
     * Only the first call constructs the instance, but every call reassigns all four fields. Two
     * callers asking for different sub types end up sharing whichever came last.
     */
    public static synchronized Type7SlotAllocator getInstance(Context context, byte[] sessionSeed, SlotAllocatorProvider slotProvider,int subType) {
        if (instance == null) {
            instance = new Type7SlotAllocator();
        }
        instance.context = context;
        instance.sessionSeed = sessionSeed;
        instance.slotProvider = slotProvider;
        instance.subType = subType;
        return instance;
    }


    //------------------------------------------------------------------------------------------------------------------
//	find
//------------------------------------------------------------------------------------------------------------------
    @Override
    public int find(int logicalAddr) {
        // There is no early return for logical id 0 here, so every id, including 0, is sent to the
        // provider.
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context, sessionSeed));
        params.putInt("KEY_TYPE", 7);
        // The sub type is read when the request is built, so it reflects the latest getInstance
        // call.
        params.putInt("KEY_SUB_TYPE", subType);
        params.putInt("KEY_LOGICAL_ID", logicalAddr);
        // The provider's result is returned unchanged.
        return getProvider().find(params);
    }
//------------------------------------------------------------------------------------------------------------------
//	preallocate
//------------------------------------------------------------------------------------------------------------------

    @Override
    public int preallocate() {
        // The session id is derived from the seed stored by the latest getInstance call.
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context, sessionSeed));
        params.putInt("KEY_TYPE", 7);
        params.putInt("KEY_SUB_TYPE", subType);
        // No logical id is sent; the request is scoped by package, session, type 7 and sub type.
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
        params.putInt("KEY_TYPE", 7);
        params.putInt("KEY_SUB_TYPE", subType);
        params.putInt("KEY_LOGICAL_ID", logicalAddr);
        // Only setAllocated sends KEY_PHYSICAL_ID, paired with the logical id.
        params.putInt("KEY_PHYSICAL_ID", phyAddr);
        return getProvider().setAllocated(params);
    }
//------------------------------------------------------------------------------------------------------------------
//	deallocate
//------------------------------------------------------------------------------------------------------------------

    @Override
    public int deallocate(int logicalAddr) {
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context, sessionSeed));
        params.putInt("KEY_TYPE", 7);
        params.putInt("KEY_SUB_TYPE", subType);
        params.putInt("KEY_LOGICAL_ID", logicalAddr);
        return getProvider().deallocate(params);
    }

    /**
     * Gets the provider wrapper on every call from the slotProvider most recently stored by
     * getInstance.
     */
    public ISlotAllocatorProvider getProvider() {
        return SlotAllocatorProviderImpl.getInstance(slotProvider);
    }

    public int deallocateAll() {
        Bundle params = new Bundle();
        params.putString("KEY_PACKAGE_NAME", context.getPackageName());
        // No type or sub type is added, so this request is limited only by package name and
        // session id.
        params.putString("KEY_SESSION_ID", Utils.getSessionId(context, sessionSeed));
        return getProvider().deallocateAll(params);
    }
}

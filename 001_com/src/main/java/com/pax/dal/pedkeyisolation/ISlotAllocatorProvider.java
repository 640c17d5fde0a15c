package com.pax.dal.pedkeyisolation;

import android.os.Bundle;

import com.pax.dal.entity.AllocatedKeyInfo;

import java.util.List;

/**
 * The slot table the allocators work on. Requests carry KEY_PACKAGE_NAME, KEY_SESSION_ID,
 * KEY_TYPE, KEY_SUB_TYPE, KEY_LOGICAL_ID and KEY_PHYSICAL_ID as each needs; a negative result is a
 * failure.
 */
public interface ISlotAllocatorProvider {
    int find(Bundle params);

    int preallocate(Bundle params);

    int setAllocated(Bundle params);

    int deallocate(Bundle params);

    int deallocateAll(Bundle params);

    List<AllocatedKeyInfo> getAllocatedKeys(Bundle params);
}

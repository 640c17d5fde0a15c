/*
 * Maps logical ids to physical slots; every call answers an int.
 */
package com.pax.dal.pedkeyisolation;

public interface ISlotAllocator {
    int deallocate(int logicalId);

    int find(int logicalId);

    int preallocate();

    int setAllocated(int logicalId, int physicalId);
}

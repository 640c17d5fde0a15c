package com.pax.dal.pedkeyisolation;

/**
 * Base of the slot allocators that ask the service's SlotAllocatorProvider: each one maps the
 * logical key ids of one key type (and sub type) to physical PED slots.
 */
public abstract class ANepSlotAllocator implements ISlotAllocator {

    /** The provider every request of this allocator goes to. */
    public abstract ISlotAllocatorProvider getProvider();
}

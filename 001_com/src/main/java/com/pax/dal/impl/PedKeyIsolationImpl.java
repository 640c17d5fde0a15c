/*
 * Maps each application's logical key indexes to physical slots of a PIN entry device, then
 * forwards key and crypto calls to the device using the mapped slot. A shared slot-allocator
 * manager holds the bindings for each key kind and sub type. Each keyed call takes the manager's
 * global lock, resolves or creates bindings, calls the device, and releases the lock in a finally
 * block. Writes bind missing indexes on demand and undo a fresh binding if any step throws, while
 * reads and crypto calls require an existing binding. Calls that use no key slot skip the lock and
 * only check that the PED module is enabled.
 */
package com.pax.dal.impl;

import android.content.Context;
import android.os.Bundle;

import com.pax.dal.IPed;
import com.pax.dal.entity.AllocatedKeyInfo;
import com.pax.dal.entity.DUKPTResult;
import com.pax.dal.entity.EAesCheckMode;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.ECryptOperate;
import com.pax.dal.entity.ECryptOpt;
import com.pax.dal.entity.EDUKPTDesMode;
import com.pax.dal.entity.EDUKPTMacMode;
import com.pax.dal.entity.EDUKPTPinMode;
import com.pax.dal.entity.EFuncKeyMode;
import com.pax.dal.entity.EIdKeycCalcMode;
import com.pax.dal.entity.EPedDesMode;
import com.pax.dal.entity.EPedKeySort;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.RSAKeyInfo;
import com.pax.dal.entity.RSAPinKey;
import com.pax.dal.entity.RSARecoverInfo;
import com.pax.dal.entity.SM2KeyPair;
import com.pax.dal.exceptions.EPedDevException;
import com.pax.dal.exceptions.PedDevException;
import com.pax.dal.impl.pedkeyisolation.NepPedSlotAllocatorManager;
import com.pax.dal.impl.pedkeyisolation.SlotAllocatorProviderImpl;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.pedkeyisolation.IPedKeyIsolation;
import com.pax.dal.pedkeyisolation.ISlotAllocator;

import java.util.List;

/**
 * Singleton wrapper over IPed that adds per-application key isolation. All slot translation goes
 * through slotAllocatorManager, so callers pass logical indexes while the device receives physical
 * slots.
 */
class PedKeyIsolationImpl implements IPedKeyIsolation {

    /**
     * Cached instance returned by getInstance; it is replaced whenever a different PED type is
     * requested.
     */
    private static PedKeyIsolationImpl instance;
    private Context context;
    /**
     * Static, and written by the constructor through this.pedType, so it records the type of the
     * most recently built instance; getInstance compares each request against it.
     */
    private static EPedType pedType = EPedType.INTERNAL;
    /**
     * Underlying device, chosen once in the constructor; it stays null for a PED type other than
     * INTERNAL or EXTERNAL_TYPEA.
     */
    private IPed pedDevice;
    /**
     * These sub-type numbers pick allocators in the manager, and erase() compares the sub types
     * of the service's key list against them: 1 and 2 for TMK, 1 to 6 for TWK, 1 and 2 for SM2.
     */
    private final int TMK_SUB_TYPE_TMK = 1;
    private final int TMK_SUB_TYPE_SM4 = 2;
    private final int TWK_SUB_TYPE_TPK = 1;
    private final int TWK_SUB_TYPE_TAK = 2;
    private final int TWK_SUB_TYPE_TDK = 3;
    private final int TWK_SUB_TYPE_SM4_TPK = 4;
    private final int TWK_SUB_TYPE_SM4_TAK = 5;
    private final int TWK_SUB_TYPE_SM4_TDK = 6;
    private final int SM2_SUB_TYPE_PUB = 1;
    private final int SM2_SUB_TYPE_PVT = 2;
    /**
     * Sixteen zero bytes that erase() writes as the key data for TMK and TWK slots and as the RSA
     * key info.
     */
    byte[] blankKey = new byte[16];
    /**
     * Source of every allocator and of the global allocator lock. It is shared by all keyed
     * methods, which hold that lock while they read or change bindings.
     */
    private NepPedSlotAllocatorManager slotAllocatorManager;

    /**
     * Picks the device from pedType: INTERNAL uses PedImpl and EXTERNAL_TYPEA uses
     * ExternalPedProvider, each obtained through its own getInstance.
     */
    private PedKeyIsolationImpl(Context context, EPedType pedType, NepPedSlotAllocatorManager slotAllocatorManager) {
        this.context = context;
        this.pedType = pedType;
        this.slotAllocatorManager = slotAllocatorManager;

        if (pedType == EPedType.INTERNAL) {
            pedDevice = PedImpl.getInstance(context);
        } else if (pedType == EPedType.EXTERNAL_TYPEA) {
            pedDevice = ExternalPedProvider.getInstance(context);
        }

    }

    /**
     * Synchronized so two threads cannot build competing instances. A call returns the cached
     * object unless none exists yet or pedType differs from the last one built; on a cached hit
     * the context and manager arguments are ignored. Example: a call with INTERNAL and then one
     * with EXTERNAL_TYPEA builds two instances in turn, and a second EXTERNAL_TYPEA call returns
     * the second one unchanged.
     */
    public static synchronized PedKeyIsolationImpl getInstance(Context context, EPedType pedType, NepPedSlotAllocatorManager slotAllocatorManager) {
        if (instance == null || PedKeyIsolationImpl.pedType != pedType) {
            instance = new PedKeyIsolationImpl(context, pedType, slotAllocatorManager);
        }
        return instance;
    }

    /**
     * Maps a key type to its allocator. TLK, TIK and TAESK have one allocator each. The TMK kinds
     * share the TMK allocator, split by sub type 1 or 2, and the working keys share the TWK
     * allocator, split by sub types 1 to 6. SM2 keys are split by public or private sub type. Any
     * type without a case yields null, and the RSA methods take their allocator straight from the
     * manager instead.
     */
    private ISlotAllocator getSlotAllocator(EPedKeyType pedKeyType) {
        ISlotAllocator slotAllocator = null;
        switch (pedKeyType) {
            case TLK:
                slotAllocator = slotAllocatorManager.getTLKSlotAllocator();
                break;
            case TMK:
                slotAllocator = slotAllocatorManager.getTMKSlotAllocator(TMK_SUB_TYPE_TMK);
                break;
            case TPK:
                slotAllocator = slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_TPK);
                break;
            case TAK:
                slotAllocator = slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_TAK);
                break;
            case TDK:
                slotAllocator = slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_TDK);
                break;
            case TIK:
                slotAllocator = slotAllocatorManager.getTIKSlotAllocator();
                break;
            case SM2_PUB_KEY:
                slotAllocator = slotAllocatorManager.getSM2SlotAllocator(SM2_SUB_TYPE_PUB);
                break;
            case SM2_PVT_KEY:
                slotAllocator = slotAllocatorManager.getSM2SlotAllocator(SM2_SUB_TYPE_PVT);
                break;
            case SM4_TMK:
                slotAllocator = slotAllocatorManager.getTMKSlotAllocator(TMK_SUB_TYPE_SM4);
                break;
            case SM4_TPK:
                slotAllocator = slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_SM4_TPK);
                break;
            case SM4_TAK:
                slotAllocator = slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_SM4_TAK);
                break;
            case SM4_TDK:
                slotAllocator = slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_SM4_TDK);
                break;
            case TAESK:
                slotAllocator = slotAllocatorManager.getAESSlotAllocator();
                break;
        }
        return slotAllocator;
    }

    /**
     * Resolves a logical index to a physical slot for the given key type. With preIfAbsent true,
     * an unbound index gets a preallocated slot, which the callers then bind with markAllocated.
     */
    private int findSlot(EPedKeyType pedKeyType, byte index, boolean preIfAbsent) throws PedDevException {
        ISlotAllocator slotAllocator = getSlotAllocator(pedKeyType);
        return findOrPreallocate(index, slotAllocator, preIfAbsent);
    }

    // -16 is handed back to the caller, which then binds the index to a fresh slot
    private int markAllocated(EPedKeyType pedKeyType, int index, int slot) throws PedDevException {
        ISlotAllocator slotAllocator = getSlotAllocator(pedKeyType);
        // Returns 0 on a clean bind. Any code other than 0 and -16 raises
        // PED_ERR_ALLOCATE_SETALLOCATED, which the callers' catch blocks use to undo a fresh
        // binding.
        int ret = slotAllocator.setAllocated(index, slot);
        if (ret != 0 && ret != -16) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
        }
        return ret;
    }

    /**
     * Looks up the index first and only preallocates when find reports a negative value. Example:
     * with index 3 unbound, preIfAbsent false throws PED_ERR_NO_KEY, while true returns whatever
     * slot preallocate hands out, or throws PED_ERR_ALLOCATE_PREALLOCATE if that is negative too.
     * A bound index returns its slot either way. The method is static because it touches only the
     * given allocator.
     */
    private static int findOrPreallocate(byte index, ISlotAllocator allocator, boolean preIfAbsent) throws PedDevException {
        int ret;

        ret = allocator.find((int) index);
        if (ret < 0) {
            if (!preIfAbsent) {
                throw new PedDevException(EPedDevException.PED_ERR_NO_KEY);
            }
            ret = allocator.preallocate();
            if (ret < 0) {
                throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_PREALLOCATE);
            }
        }

        return ret;
    }

    /**
     * Asks the allocator provider for the bound keys of one sort, passing the sort id and a
     * package name in a Bundle. erase() passes this app's package name and getAllocatedKeys passes
     * null. The result may be null, and both callers check for that.
     */
    private List<AllocatedKeyInfo> queryAllocatedKeys(EPedKeySort keySort, String localPackageName) {
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_TYPE", keySort.getId());
        bundle.putString("KEY_PACKAGE_NAME", localPackageName);
        return SlotAllocatorProviderImpl.getInstance(slotAllocatorManager.getSlotAllocatorProvider()).getAllocatedKeys(bundle);
    }

    /**
     * Guard run first by most public methods, so a disabled PED module fails with ERROR_DISABLED
     * before any lock is taken.
     */
    private void checkModuleEnabled() throws PedDevException {
        if (!ServiceUtils.isModuleEnable("PED", context))
            throw new PedDevException(EPedDevException.ERROR_DISABLED);
    }

    @Override
    public void setInputPinListener(IPed.IPedInputPinListener listener) {
        // Unlike most calls, a disabled module makes this a silent no-op rather than an exception.
        if (ServiceUtils.isModuleEnable("PED", context)) {
            pedDevice.setInputPinListener(listener);
        }
    }

    /**
     * Writes a key under another key. The keyType and keyIndex pair must already be bound, while
     * the kekIndex type and kekKeyIndex are bound on demand; TLK is refused for that second pair
     * with DEVICES_ERR_NO_SUPPORT. Both logical indexes are translated to physical slots before
     * the device call.
     */
    @Override
    public void writeKey(EPedKeyType keyType, byte keyIndex,
                         EPedKeyType kekIndex, byte kekKeyIndex, byte[] kcv, ECheckMode checkMode, byte[] KeyData)
            throws PedDevException {

        checkModuleEnabled();

        // The lock is taken before the try, so the finally releases only a lock that was actually
        // acquired; a negative result aborts without touching any binding.
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);

        // Records whether this call creates the kekKeyIndex binding, so the catch block removes
        // only a binding it added and leaves an existing one alone.
        boolean newBinding = false;
        try {
            int kekSlot;
            if (kekIndex == EPedKeyType.TLK) {
                throw new PedDevException(EPedDevException.DEVICES_ERR_NO_SUPPORT);
            } else {
                // Sampled before findSlot runs its preallocation, so it reflects the binding state
                // the caller started from.
                newBinding = getSlotAllocator(kekIndex).find(kekKeyIndex) < 0;
                kekSlot = findSlot(kekIndex, kekKeyIndex, true);
            }

            // An unbound keyIndex throws PED_ERR_NO_KEY here. By then a kek slot may already be
            // preallocated, and if newBinding is set the catch block deallocates kekKeyIndex.
            byte slotKeyIndex = (byte) findSlot(keyType, keyIndex, false);
            ret = markAllocated(kekIndex, kekKeyIndex, kekSlot);
            byte slotKekKeyIndex;
            // A -16 from markAllocated means the first slot could not be bound, so a second slot
            // is preallocated and bound. Only a plain 0 is accepted on this retry, and the retried
            // slot replaces kekSlot for the device call.
            if (ret == -16) {
                // prealloc a slot and set allocated.
                ret = getSlotAllocator(kekIndex).preallocate();
                if (ret < 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_PREALLOCATE);
                }
                slotKekKeyIndex = (byte) ret;
                ret = getSlotAllocator(kekIndex).setAllocated(kekKeyIndex, ret);
                if (ret != 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
                }
            } else {
                slotKekKeyIndex = (byte) kekSlot;
            }
            // Slot numbers are cast to byte, so the device receives only the low 8 bits of each
            // slot.
            pedDevice.writeKey(keyType, slotKeyIndex, kekIndex, slotKekKeyIndex, kcv, checkMode, KeyData);
        } catch (PedDevException e) {
            // Rolls back a binding made by this call, so a failed write does not leave kekKeyIndex
            // bound; the exception is then rethrown unchanged.
            if (newBinding) {
                getSlotAllocator(kekIndex).deallocate((int) kekKeyIndex);
            }
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on success and on every exception, so the lock is never held past this method.
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Same bind-on-demand pattern as writeKey, applied to the TIK allocator and keyed by
     * groupIndex; keyIndex is passed to the device as is, without slot translation.
     */
    @Override
    public void writeTIK(byte groupIndex, byte keyIndex, byte[] ksn,
                         byte[] keyData, ECheckMode kcvMode, byte[] kcv) throws PedDevException {

        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        boolean newBinding = false;
        try {
            newBinding = getSlotAllocator(EPedKeyType.TIK).find(groupIndex) < 0;
            int tikSlot = findSlot(EPedKeyType.TIK, groupIndex, true);

            byte slotKeyIndex;
            ret = markAllocated(EPedKeyType.TIK, groupIndex, tikSlot);
            // Same -16 retry as in writeKey: a new preallocated slot is bound to groupIndex and
            // used for the device write.
            if (ret == -16) {
                // prealloc a slot and set allocated.
                ret = getSlotAllocator(EPedKeyType.TIK).preallocate();
                if (ret < 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_PREALLOCATE);
                }
                slotKeyIndex = (byte) ret;
                ret = getSlotAllocator(EPedKeyType.TIK).setAllocated(groupIndex, ret);
                if (ret != 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
                }
            } else {
                slotKeyIndex = (byte) tikSlot;
            }

            pedDevice.writeTIK(slotKeyIndex, keyIndex, ksn, keyData, kcvMode, kcv);

        } catch (PedDevException e) {
            if (newBinding) {
                getSlotAllocator(EPedKeyType.TIK).deallocate((int) groupIndex);
            }
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Read-only use of a TPK. findSlot runs with preIfAbsent false, so an unbound groupIndex
     * throws PED_ERR_NO_KEY and nothing is allocated, which is why the catch block has nothing to
     * roll back.
     */
    @Override
    public byte[] getPinBlock(byte groupIndex, String panBlock, byte[] customPinStyle, EPinBlockMode pinBlockMode,
                              int timeOutMs) throws PedDevException {

        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        try {
            ret = findSlot(EPedKeyType.TPK, groupIndex, false);
            return pedDevice.getPinBlock((byte) ret, panBlock, customPinStyle, pinBlockMode, timeOutMs);

        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Resolves groupIndex through the TAK allocator and passes the slot to the device. An unbound
     * index fails with PED_ERR_NO_KEY while the lock is held, and the finally releases it.
     */
    @Override
    public byte[] getMac(byte groupIndex, byte[] data, EPedMacMode macMode)
            throws PedDevException {

        checkModuleEnabled();

        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        try {
            ret = findSlot(EPedKeyType.TAK, groupIndex, false);
            return pedDevice.getMac((byte) ret, data, macMode);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Uses the TDK allocator. The lookup never preallocates, so running a cipher cannot create
     * bindings.
     */
    @Override
    public byte[] calcDes(byte groupIndex, byte[] indata,
                          EPedDesMode desMode) throws PedDevException {

        checkModuleEnabled();

        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);

        try {
            ret = findSlot(EPedKeyType.TDK, groupIndex, false);
            return pedDevice.calcDes((byte) ret, indata, desMode);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Overload taking an IV and a raw mode byte; slot resolution is the same TDK lookup as in the
     * other calcDes.
     */
    @Override
    public byte[] calcDes(byte groupIndex, byte[] indata, byte[] iv,
                          byte mode) throws PedDevException {

        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }
        try {
            ret = findSlot(EPedKeyType.TDK, groupIndex, false);
            return pedDevice.calcDes((byte) ret, indata, iv, mode);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * The DUKPT calls resolve groupIndex through the TIK allocator, the same allocator writeTIK
     * binds into, so the group must already be bound before a PIN block can be produced.
     */
    @Override
    public DUKPTResult getDUKPTPin(byte groupIndex, String panBlock,
                                   byte[] customPinStyle, EDUKPTPinMode pinMode, int timeOutMs)
            throws PedDevException {

        checkModuleEnabled();

        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        try {
            ret = findSlot(EPedKeyType.TIK, groupIndex, false);
            return pedDevice.getDUKPTPin((byte) ret, panBlock, customPinStyle, pinMode, timeOutMs);

        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Same TIK lookup as getDUKPTPin; only the MAC data and mode differ.
     */
    @Override
    public DUKPTResult getDUPKTMac(byte groupIndex, byte[] data,
                                   EDUKPTMacMode macMode) throws PedDevException {

        checkModuleEnabled();

        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        try {
            ret = findSlot(EPedKeyType.TIK, groupIndex, false);
            return pedDevice.getDUPKTMac((byte) ret, data, macMode);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * The caller's keyType selects the allocator, so only types with a case in getSlotAllocator
     * resolve to a slot. The original keyType goes to the device together with the translated
     * slot.
     */
    @Override
    public byte[] getKCV(EPedKeyType keyType, byte groupIndex, byte algoMode, byte[] data)
            throws PedDevException {

        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);

        try {
            ret = findSlot(keyType, groupIndex, false);
            return pedDevice.getKCV(keyType, (byte) ret, algoMode, data);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Works on two indexes of one key type. The old index must exist; the new one is bound on
     * demand and rolled back on failure.
     */
    @Override
    public void writeKeyVar(EPedKeyType keyType, byte oldGroupIndex,
                            byte newGroupIndex, byte[] keyData, ECheckMode kcvMode, byte[] kcv) throws PedDevException {

        checkModuleEnabled();

        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        boolean newBinding = false;
        try {
            // Resolved first, so a missing old index throws before any new binding is attempted
            // and newBinding stays false.
            ret = findSlot(keyType, oldGroupIndex, false);
            byte slotOldGroupIndex = (byte) ret;

            // Same pre-check as in writeKey; the catch block deallocates newGroupIndex only when
            // this flag is true.
            newBinding = getSlotAllocator(keyType).find(newGroupIndex) < 0;
            int newSlot = findSlot(keyType, newGroupIndex, true);
            ret = markAllocated(keyType, newGroupIndex, newSlot);

            byte slotNewGroupIndex;
            if (ret == -16) {
                ret = getSlotAllocator(keyType).preallocate();
                if (ret < 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_PREALLOCATE);
                }
                slotNewGroupIndex = (byte) ret;
                ret = getSlotAllocator(keyType).setAllocated(newGroupIndex, ret);
                if (ret != 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
                }
            } else {
                slotNewGroupIndex = (byte) newSlot;
            }
            pedDevice.writeKeyVar(keyType, slotOldGroupIndex, slotNewGroupIndex, keyData, kcvMode, kcv);
        } catch (PedDevException e) {
            if (newBinding) {
                getSlotAllocator(keyType).deallocate(newGroupIndex);
            }
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * No slot or lock is involved; only the module check guards the call.
     */
    @Override
    public String getVersion() throws PedDevException {
        checkModuleEnabled();
        return pedDevice.getVersion();
    }

    /**
     * Clears every key the service lists for this package, one kind at a time: TIK, TMK, TWK, RSA,
     * SM2, AES. Each slot is overwritten on the device with zero-filled data and its logical id is
     * deallocated. The first PedDevException stops the work and the method returns false, leaving
     * later keys bound; the finally still releases the lock. Success returns true.
     */
    @Override
    public boolean erase() throws PedDevException {
        checkModuleEnabled();

        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        try {

            // Scopes each query to this application's package name.
            String localPackageName = context.getPackageName();
            //1.erase tik
            List<AllocatedKeyInfo> tikInfoList = queryAllocatedKeys(EPedKeySort.TIK, localPackageName);
            if (tikInfoList != null && tikInfoList.size() > 0) {
                for (AllocatedKeyInfo tikInfo : tikInfoList) {
                    // Uses the physical id for the device and the logical id for deallocate. The
                    // KSN buffer is 10 zero bytes and no KCV is checked.
                    pedDevice.writeTIK((byte) tikInfo.getPhysicalId(), (byte) 0, blankKey, new byte[10], ECheckMode.KCV_NONE, null);
                    slotAllocatorManager.getTIKSlotAllocator().deallocate(tikInfo.getLogicalId());
                }
            }

            //2.erase tmk
            List<AllocatedKeyInfo> tmkInfoList = queryAllocatedKeys(EPedKeySort.TMK, localPackageName);
            if (tmkInfoList != null && tmkInfoList.size() > 0) {
                for (AllocatedKeyInfo tmkInfo : tmkInfoList) {
                    // Sub types other than 1 and 2 match no branch and are left untouched on both
                    // the device and the allocator.
                    if (tmkInfo.getSubType() == TMK_SUB_TYPE_TMK) {
                        pedDevice.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TMK, (byte) tmkInfo.getPhysicalId(), blankKey, ECheckMode.KCV_NONE, null);
                        slotAllocatorManager.getTMKSlotAllocator(TMK_SUB_TYPE_TMK).deallocate(tmkInfo.getLogicalId());
                    } else if (tmkInfo.getSubType() == TMK_SUB_TYPE_SM4) {
                        pedDevice.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.SM4_TMK, (byte) tmkInfo.getPhysicalId(), blankKey, ECheckMode.KCV_NONE, null);
                        slotAllocatorManager.getTMKSlotAllocator(TMK_SUB_TYPE_SM4).deallocate(tmkInfo.getLogicalId());
                    }
                }
            }
            //3.erase twk
            List<AllocatedKeyInfo> twkInfoList = queryAllocatedKeys(EPedKeySort.TWK, localPackageName);
            if (twkInfoList != null && twkInfoList.size() > 0) {
                for (AllocatedKeyInfo twkInfo : twkInfoList) {
                    if (twkInfo.getSubType() == TWK_SUB_TYPE_TPK) {
                        // Each TWK sub type is overwritten under the matching master key type at
                        // index 0: TMK for the DES kinds and SM4_TMK for the SM4 kinds.
                        pedDevice.writeKey(EPedKeyType.TMK, (byte) 0, EPedKeyType.TPK, (byte) twkInfo.getPhysicalId(), blankKey, ECheckMode.KCV_NONE, null);
                        slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_TPK).deallocate(twkInfo.getLogicalId());
                    } else if (twkInfo.getSubType() == TWK_SUB_TYPE_TAK) {
                        pedDevice.writeKey(EPedKeyType.TMK, (byte) 0, EPedKeyType.TAK, (byte) twkInfo.getPhysicalId(), blankKey, ECheckMode.KCV_NONE, null);
                        slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_TAK).deallocate(twkInfo.getLogicalId());
                    } else if (twkInfo.getSubType() == TWK_SUB_TYPE_TDK) {
                        pedDevice.writeKey(EPedKeyType.TMK, (byte) 0, EPedKeyType.TDK, (byte) twkInfo.getPhysicalId(), blankKey, ECheckMode.KCV_NONE, null);
                        slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_TDK).deallocate(twkInfo.getLogicalId());
                    } else if (twkInfo.getSubType() == TWK_SUB_TYPE_SM4_TPK) {
                        pedDevice.writeKey(EPedKeyType.SM4_TMK, (byte) 0, EPedKeyType.SM4_TPK, (byte) twkInfo.getPhysicalId(), blankKey, ECheckMode.KCV_NONE, null);
                        slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_SM4_TPK).deallocate(twkInfo.getLogicalId());
                    } else if (twkInfo.getSubType() == TWK_SUB_TYPE_SM4_TAK) {
                        pedDevice.writeKey(EPedKeyType.SM4_TMK, (byte) 0, EPedKeyType.SM4_TAK, (byte) twkInfo.getPhysicalId(), blankKey, ECheckMode.KCV_NONE, null);
                        slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_SM4_TAK).deallocate(twkInfo.getLogicalId());
                    } else if (twkInfo.getSubType() == TWK_SUB_TYPE_SM4_TDK) {
                        pedDevice.writeKey(EPedKeyType.SM4_TMK, (byte) 0, EPedKeyType.SM4_TDK, (byte) twkInfo.getPhysicalId(), blankKey, ECheckMode.KCV_NONE, null);
                        slotAllocatorManager.getTWKSlotAllocator(TWK_SUB_TYPE_SM4_TDK).deallocate(twkInfo.getLogicalId());
                    }
                }
            }
            //4.erase rsa
            List<AllocatedKeyInfo> rsaInfoList = queryAllocatedKeys(EPedKeySort.RSA, localPackageName);
            if (rsaInfoList != null && rsaInfoList.size() > 0) {
                for (AllocatedKeyInfo rsaInfo : rsaInfoList) {
                    // The RSA slot is overwritten with a 512-byte zero exponent and a 512-byte
                    // zero modulus, both lengths set to 512, and blankKey as the key info.
                    RSAKeyInfo rsaKeyInfo = new RSAKeyInfo();
                    rsaKeyInfo.setExponent(new byte[512]);
                    rsaKeyInfo.setExponentLen(512);
                    rsaKeyInfo.setModulus(new byte[512]);
                    rsaKeyInfo.setModulusLen(512);
                    rsaKeyInfo.setKeyInfo(blankKey);
                    pedDevice.writeRSAKey((byte) rsaInfo.getPhysicalId(), rsaKeyInfo);
                    slotAllocatorManager.getRSASlotAllocator().deallocate(rsaInfo.getLogicalId());
                }
            }
            //5.erase sm2
            List<AllocatedKeyInfo> sm2InfoList = queryAllocatedKeys(EPedKeySort.SM2, localPackageName);
            if (sm2InfoList != null && sm2InfoList.size() > 0) {
                for (AllocatedKeyInfo sm2Info : sm2InfoList) {
                    // Public keys get 64 zero bytes and private keys get 32; unknown sub types are
                    // skipped.
                    if (sm2Info.getSubType() == SM2_SUB_TYPE_PUB) {
                        pedDevice.writeSM2Key((byte) sm2Info.getPhysicalId(), EPedKeyType.SM2_PUB_KEY, new byte[64]);
                        slotAllocatorManager.getSM2SlotAllocator(SM2_SUB_TYPE_PUB).deallocate(sm2Info.getLogicalId());
                    } else if (sm2Info.getSubType() == SM2_SUB_TYPE_PVT) {
                        pedDevice.writeSM2Key((byte) sm2Info.getPhysicalId(), EPedKeyType.SM2_PVT_KEY, new byte[32]);
                        slotAllocatorManager.getSM2SlotAllocator(SM2_SUB_TYPE_PVT).deallocate(sm2Info.getLogicalId());
                    }
                }
            }
            //6.erase aes
            List<AllocatedKeyInfo> aesInfoList = queryAllocatedKeys(EPedKeySort.AES, localPackageName);
            if (aesInfoList != null && aesInfoList.size() > 0) {
                for (AllocatedKeyInfo aesInfo : aesInfoList) {
                    // AES slots are overwritten with 32 zero bytes under TMK index 0, with no KCV.
                    pedDevice.writeAesKey(EPedKeyType.TMK, (byte) 0, (byte) aesInfo.getPhysicalId(), new byte[32], EAesCheckMode.KCV_NONE, null);
                    slotAllocatorManager.getAESSlotAllocator().deallocate(aesInfo.getLogicalId());
                }
            }
        } catch (PedDevException e) {
            return false;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
        return true;
    }

    /**
     * Timing settings go straight to the device, without a slot lookup or the lock.
     */
    @Override
    public void setIntervalTime(int interval, int timeout) throws PedDevException {
        checkModuleEnabled();
        pedDevice.setIntervalTime(interval, timeout);
    }

    /**
     * Forwarded to the device after the module check only.
     */
    @Override
    public void setFunctionKey(EFuncKeyMode funcKeyMode) throws PedDevException {
        checkModuleEnabled();
        pedDevice.setFunctionKey(funcKeyMode);
    }

    /**
     * RSA keys bypass getSlotAllocator and use the manager's RSA allocator directly. They follow
     * the same find, preallocate, bind, -16 retry and rollback steps as the other writes.
     */
    @Override
    public void writeRSAKey(byte index, RSAKeyInfo rsaKeyInfo) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);

        ISlotAllocator slotAllocator = slotAllocatorManager.getRSASlotAllocator();
        boolean newBinding = false;
        try {
            // Taken before findOrPreallocate so the rollback flag reflects the binding state on
            // entry.
            newBinding = slotAllocator.find(index) < 0;
            int slot = findOrPreallocate(index, slotAllocator, true);
            // This is markAllocated inlined for RSA: 0 and -16 pass, and anything else throws.
            ret = slotAllocatorManager.getRSASlotAllocator().setAllocated(index, slot);
            if (ret != 0 && ret != -16) {
                throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
            }
            byte slotIndex;
            if (ret == -16) {
                ret = slotAllocatorManager.getRSASlotAllocator().preallocate();
                if (ret < 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_PREALLOCATE);
                }
                slotIndex = (byte) ret;
                ret = slotAllocatorManager.getRSASlotAllocator().setAllocated(index, ret);
                if (ret != 0)
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
            } else {
                slotIndex = (byte) slot;
            }
            pedDevice.writeRSAKey(slotIndex, rsaKeyInfo);

        } catch (PedDevException e) {
            if (newBinding) {
                slotAllocatorManager.getRSASlotAllocator().deallocate((int) index);
            }
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * The index must already be bound in the RSA allocator; preIfAbsent false means no slot is
     * reserved for an unknown index.
     */
    @Override
    public RSARecoverInfo RSARecover(byte index, byte[] data) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        ISlotAllocator slotAllocator = slotAllocatorManager.getRSASlotAllocator();
        try {
            ret = findOrPreallocate(index, slotAllocator, false);
            return pedDevice.RSARecover((byte) ret, data);

        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }


    /**
     * Same TIK lookup as the other DUKPT calls; keyIndex goes to the device untranslated.
     */
    @Override
    public DUKPTResult calcDUKPTDes(byte groupIndex, byte keyIndex,
                                    byte[] indata, byte[] iv, EDUKPTDesMode desMode) throws PedDevException {

        checkModuleEnabled();

        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        try {
            ret = findSlot(EPedKeyType.TIK, groupIndex, false);
            return pedDevice.calcDUKPTDes((byte) ret, keyIndex, indata, iv, desMode);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Reads the KSN of the TIK slot bound to groupIndex.
     */
    @Override
    public byte[] getDUKPTKsn(byte groupIndex) throws PedDevException {

        checkModuleEnabled();

        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        try {
            ret = findSlot(EPedKeyType.TIK, groupIndex, false);
            return pedDevice.getDUKPTKsn((byte) ret);

        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Advances the KSN of the bound TIK slot; an unbound groupIndex throws before the device is
     * touched.
     */
    @Override
    public void incDUKPTKsn(byte groupIndex) throws PedDevException {

        checkModuleEnabled();

        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        try {
            ret = findSlot(EPedKeyType.TIK, groupIndex, false);
            pedDevice.incDUKPTKsn((byte) ret);

        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * PIN verification carries no key index here, so only the module check is done.
     */
    @Override
    public byte[] verifyPlainPin(byte panByteLen, String pan, byte pinMinLen, int timeout) throws PedDevException {
        checkModuleEnabled();
        return pedDevice.verifyPlainPin(panByteLen, pan, pinMinLen, timeout);
    }

    @Override
    public byte[] verifyCipherPin(byte panByteLen, String pan, RSAPinKey rsapinKeys, byte pinMinLen, int timeout) throws PedDevException {
        checkModuleEnabled();
        return pedDevice.verifyCipherPin(panByteLen, pan, rsapinKeys, pinMinLen, timeout);
    }

    /**
     * No module check: this call reaches the device even when the PED module is disabled.
     */
    @Override
    public void setExMode(int nKeyboardMode) {
        pedDevice.setExMode(nKeyboardMode);
    }

    @Override
    public void clearScreen() throws PedDevException {
        checkModuleEnabled();
        pedDevice.clearScreen();
    }

    @Override
    public String inputStr(byte limit, byte isPwd, byte isUpdate, int sec) throws PedDevException {
        checkModuleEnabled();
        return pedDevice.inputStr(limit, isPwd, isUpdate, sec);
    }

    @Override
    public void showStr(byte col, byte row, String str) throws PedDevException {
        checkModuleEnabled();
        pedDevice.showStr(col, row, str);
    }

    @Override
    public String getSN() throws PedDevException {
        checkModuleEnabled();
        return pedDevice.getSN();
    }

    @Override
    public void showInputBox(boolean numOnly, String promptInfo) throws PedDevException {
        checkModuleEnabled();
        pedDevice.showInputBox(numOnly, promptInfo);
    }

    /**
     * nKeyIndex is passed to the device as given, with no slot translation and no lock, unlike
     * writeSM2Key.
     */
    @Override
    public SM2KeyPair genSM2KeyPair(int nKeyIndex) throws PedDevException {
        checkModuleEnabled();
        return pedDevice.genSM2KeyPair(nKeyIndex);
    }

    /**
     * keyType and keyIndex must already be bound, while keyEncry and keyIndexEncry are bound on
     * demand, with the same -16 retry and rollback as writeKey. Both pairs are translated before
     * the device call.
     */
    @Override
    public void writeSM2CipherKey(EPedKeyType keyType, byte keyIndex, EPedKeyType keyEncry, byte keyIndexEncry, byte[] cipherKey) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        boolean newBinding = false;
        try {
            ret = findSlot(keyType, keyIndex, false);
            byte keyIndex_std = (byte) ret;

            // Only the keyEncry binding can be new, so only that binding is rolled back.
            newBinding = getSlotAllocator(keyEncry).find(keyIndexEncry) < 0;
            int encrySlot = findSlot(keyEncry, keyIndexEncry, true);
            ret = markAllocated(keyEncry, keyIndexEncry, encrySlot);

            byte keyIndexEncry_std;
            if (ret == -16) {
                ret = getSlotAllocator(keyEncry).preallocate();
                if (ret < 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_PREALLOCATE);
                }
                keyIndexEncry_std = (byte) ret;
                ret = getSlotAllocator(keyEncry).setAllocated(keyIndexEncry, ret);
                if (ret != 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
                }
            } else {
                keyIndexEncry_std = (byte) encrySlot;
            }

            pedDevice.writeSM2CipherKey(keyType, keyIndex_std, keyEncry, keyIndexEncry_std, cipherKey);

        } catch (PedDevException e) {
            if (newBinding) {
                getSlotAllocator(keyEncry).deallocate((int) keyIndexEncry);
            }
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Binds keyIndex on demand in the SM2 allocator chosen by keyType (public or private sub
     * type), then writes the plain key to the resolved slot; a fresh binding is removed if
     * anything throws.
     */
    @Override
    public void writeSM2Key(byte keyIndex, EPedKeyType keyType, byte[] plainKey) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        boolean newBinding = false;
        try {
            newBinding = getSlotAllocator(keyType).find(keyIndex) < 0;
            int slot = findSlot(keyType, keyIndex, true);
            ret = markAllocated(keyType, keyIndex, slot);

            byte keyIndex_std;
            if (ret == -16) {
                ret = getSlotAllocator(keyType).preallocate();
                if (ret < 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_PREALLOCATE);
                }
                keyIndex_std = (byte) ret;
                ret = getSlotAllocator(keyType).setAllocated(keyIndex, ret);
                if (ret != 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
                }
            } else {
                keyIndex_std = (byte) slot;
            }

            pedDevice.writeSM2Key(keyIndex_std, keyType, plainKey);
        } catch (PedDevException e) {
            if (newBinding) {
                getSlotAllocator(keyType).deallocate((int) keyIndex);
            }
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * ENCRYPT resolves keyIndex in the SM2 public allocator; any other operation uses the private
     * allocator. Each branch has its own finally, so the lock is released on either path before
     * data is returned.
     */
    @Override
    public byte[] SM2Recover(byte keyIndex, byte[] plainText, ECryptOperate cryptOperate) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }
        byte[] data;
        if (cryptOperate == ECryptOperate.ENCRYPT) {
            try {
                ret = findSlot(EPedKeyType.SM2_PUB_KEY, keyIndex, false);
                data = pedDevice.SM2Recover((byte) ret, plainText, cryptOperate);

            } catch (PedDevException e) {
                e.printStackTrace();
                throw e;
            } finally {
                slotAllocatorManager.releaseSlotAllocatorLock();
            }
        } else {
            try {
                ret = findSlot(EPedKeyType.SM2_PVT_KEY, keyIndex, false);
                data = pedDevice.SM2Recover((byte) ret, plainText, cryptOperate);

            } catch (PedDevException e) {
                e.printStackTrace();
                throw e;
            } finally {
                slotAllocatorManager.releaseSlotAllocatorLock();
            }
        }
        return data;
    }

    /**
     * Resolves two indexes, public first and then private. If the private one is unbound, the call
     * fails with PED_ERR_NO_KEY after the public lookup, and nothing needs undoing.
     */
    @Override
    public byte[] SM2Sign(byte keyIndex_pub, byte keyIndex_prv, byte[] pubKeyX, byte[] pubKeyY) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        try {
            ret = findSlot(EPedKeyType.SM2_PUB_KEY, keyIndex_pub, false);
            byte keyIndex_pub_std = (byte) ret;

            ret = findSlot(EPedKeyType.SM2_PVT_KEY, keyIndex_prv, false);
            return pedDevice.SM2Sign(keyIndex_pub_std, (byte) ret, pubKeyX, pubKeyY);

        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Verification uses only the SM2 public-key binding.
     */
    @Override
    public void SM2Verify(byte keyIndex_pub, byte[] idB, byte[] idBLen, byte[] ValueS) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        try {
            ret = findSlot(EPedKeyType.SM2_PUB_KEY, keyIndex_pub, false);
            pedDevice.SM2Verify((byte) ret, idB, idBLen, ValueS);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Hashing takes no key, so neither a slot lookup nor the lock is used.
     */
    @Override
    public byte[] SM3(byte[] indata, byte flag) throws PedDevException {
        checkModuleEnabled();
        return pedDevice.SM3(indata, flag);
    }

    /**
     * SM4 data encryption uses the SM4_TDK sub type of the TWK allocator.
     */
    @Override
    public byte[] SM4(byte keyIndex, byte[] IV, byte[] indata, ECryptOperate cryptOperate, ECryptOpt cryptOpt) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        try {
            ret = findSlot(EPedKeyType.SM4_TDK, keyIndex, false);
            return pedDevice.SM4((byte) ret, IV, indata, cryptOperate, cryptOpt);

        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Resolves keyIndex through the SM4_TAK sub type.
     */
    @Override
    public byte[] getMacSM(byte keyIndex, byte[] Data, byte[] IV, byte flag) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        try {
            ret = findSlot(EPedKeyType.SM4_TAK, keyIndex, false);
            return pedDevice.getMacSM((byte) ret, Data, IV, flag);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Resolves keyIndex through the SM4_TPK sub type before asking the device for the PIN block.
     */
    @Override
    public byte[] getPinBlockSM4(byte keyIndex, String pin, byte[] pinConstraints, EPinBlockMode pinBlockMode, int timeout) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        try {
            ret = findSlot(EPedKeyType.SM4_TPK, keyIndex, false);
            return pedDevice.getPinBlockSM4((byte) ret, pin, pinConstraints, pinBlockMode, timeout);

        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Forwarded with only the module check; no key binding is involved.
     */
    @Override
    public void cancelInput() throws PedDevException {
        checkModuleEnabled();
        pedDevice.cancelInput();
    }

    @Override
    public void setAmount(String sAmount) throws PedDevException {
        checkModuleEnabled();
        pedDevice.setAmount(sAmount);
    }

    /**
     * nIndex goes to the device untranslated and without the lock.
     */
    @Override
    public byte[] idKeyCalc(byte nIndex, byte[] encryIn, byte[] encryOut, EIdKeycCalcMode eIdKeycCalcMode) throws PedDevException {
        checkModuleEnabled();
        return pedDevice.idKeyCalc(nIndex,encryIn, encryOut, eIdKeycCalcMode);
    }

    @Override
    public void setKeyboardLayoutLandscape(boolean landscape) throws PedDevException {
        checkModuleEnabled();
        pedDevice.setKeyboardLayoutLandscape(landscape);
    }

    /**
     * Passes null as the package name, unlike erase(), and returns null rather than throwing when
     * the module is disabled.
     */
    @Override
    public List<AllocatedKeyInfo> getAllocatedKeys(EPedKeySort keySort) {
        if (ServiceUtils.isModuleEnable("PED", context))
            return queryAllocatedKeys(keySort, null);
        else
            return null;
    }

    /**
     * keyType and keyIndex must already be bound in their allocator, while keyIndexEncry is bound
     * on demand in the TAESK allocator whatever keyType is. A fresh TAESK binding is rolled back
     * on failure.
     */
    @Override
    public void writeAesKey(EPedKeyType keyType, byte keyIndex, byte keyIndexEncry, byte[] kcv, EAesCheckMode kcvMode, byte[] keyData) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }
        boolean newBinding = false;
        try {
            int keySlot = findSlot(keyType, keyIndex, false);

            newBinding = getSlotAllocator(EPedKeyType.TAESK).find(keyIndexEncry) < 0;
            int encrySlot = findSlot(EPedKeyType.TAESK, keyIndexEncry, true);
            ret = markAllocated(EPedKeyType.TAESK, keyIndexEncry, encrySlot);

            byte keyIndexEncry_std;
            if (ret == -16) {
                ret = getSlotAllocator(EPedKeyType.TAESK).preallocate();
                if (ret < 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_PREALLOCATE);
                }
                keyIndexEncry_std = (byte) ret;
                ret = getSlotAllocator(EPedKeyType.TAESK).setAllocated(keyIndexEncry, ret);
                if (ret != 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
                }
            } else {
                keyIndexEncry_std = (byte) encrySlot;
            }
            pedDevice.writeAesKey(keyType, (byte) keySlot, keyIndexEncry_std, kcv, kcvMode, keyData);
        } catch (PedDevException e) {
            if (newBinding) {
                getSlotAllocator(EPedKeyType.TAESK).deallocate((int) keyIndexEncry);
            }
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * AES operations resolve keyIndex in the TAESK allocator without preallocating.
     */
    @Override
    public byte[] calcAes(byte keyIndex, byte[] ivData, byte[] indata, ECryptOperate cryptOperate, ECryptOpt cryptOpt) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0) {
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        }

        try {
            ret = findSlot(EPedKeyType.TAESK, keyIndex, false);
            return pedDevice.calcAes((byte) ret, ivData, indata, cryptOperate, cryptOpt);

        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Forwarded to the device after the module check only.
     */
    @Override
    public void setKeyboardRandom(boolean keyboardRandom) throws PedDevException {
        checkModuleEnabled();
        pedDevice.setKeyboardRandom(keyboardRandom);
    }

    /**
     * Binds two RSA indexes on demand, nIndex and nOutIndex, and keeps a rollback flag for each.
     * Both binds are attempted before either result is checked, and each -16 result is retried on
     * its own with a fresh preallocated slot.
     */
    @Override
    public void genRSAKey(byte nIndex, byte nOutIndex, short nE, byte nBits) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);

        ISlotAllocator slotAllocator = slotAllocatorManager.getRSASlotAllocator();
        boolean newIndexBinding = false;
        boolean newOutIndexBinding = false;
        try {
            newIndexBinding = slotAllocator.find(nIndex) < 0;
            int indexSlot = findOrPreallocate(nIndex, slotAllocator, true);
            newOutIndexBinding = slotAllocator.find(nOutIndex) < 0;
            int outIndexSlot = findOrPreallocate(nOutIndex, slotAllocator, true);

            int nIndex_ret = slotAllocatorManager.getRSASlotAllocator().setAllocated(nIndex, indexSlot);
            int nOutIndex_ret = slotAllocatorManager.getRSASlotAllocator().setAllocated(nOutIndex, outIndexSlot);
            // A code other than 0 and -16 on either index aborts the call; the catch then
            // deallocates whichever indexes this call newly bound.
            if ((nIndex_ret != 0 && nIndex_ret != -16) || (nOutIndex_ret != 0 && nOutIndex_ret != -16)) {
                throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
            }
            byte slotIndex;
            if (nIndex_ret == -16) {
                ret = slotAllocatorManager.getRSASlotAllocator().preallocate();
                if (ret < 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_PREALLOCATE);
                }
                slotIndex = (byte) ret;
                nIndex_ret = slotAllocatorManager.getRSASlotAllocator().setAllocated(nIndex, ret);
                if (nIndex_ret != 0)
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
            } else {
                slotIndex = (byte) indexSlot;
            }

            byte slotOutIndex;
            if (nOutIndex_ret == -16) {
                ret = slotAllocatorManager.getRSASlotAllocator().preallocate();
                if (ret < 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_PREALLOCATE);
                }
                slotOutIndex = (byte) ret;
                nOutIndex_ret = slotAllocatorManager.getRSASlotAllocator().setAllocated(nOutIndex, ret);
                if (nOutIndex_ret != 0) {
                    throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_SETALLOCATED);
                }
            } else {
                slotOutIndex = (byte) outIndexSlot;
            }

            pedDevice.genRSAKey(slotIndex, slotOutIndex, nE, nBits);
        } catch (PedDevException e) {
            if (newIndexBinding) {
                slotAllocatorManager.getRSASlotAllocator().deallocate((int) nIndex);
            }
            if (newOutIndexBinding) {
                slotAllocatorManager.getRSASlotAllocator().deallocate((int) nOutIndex);
            }
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * A null port is ignored, and there is no module check here.
     */
    @Override
    public void setPort(EUartPort port) {
        if (port != null) {
            pedDevice.setPort(port);
        }
    }

    /**
     * Overload taking a raw format byte; it uses the same TPK lookup as the other getPinBlock.
     */
    @Override
    public byte[] getPinBlock(byte keyIndex, String pin, byte[] pinConstraints, byte pinBlockFormat, int timeout) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        try {
            ret = findSlot(EPedKeyType.TPK, keyIndex, false);
            return pedDevice.getPinBlock((byte) ret, pin, pinConstraints, pinBlockFormat, timeout);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }
    }

    /**
     * Reading needs an existing binding; an unbound index throws PED_ERR_NO_KEY and reserves
     * nothing.
     */
    @Override
    public RSAKeyInfo readRSAKey(byte index) throws PedDevException {
        checkModuleEnabled();
        int ret = slotAllocatorManager.getSlotAllocatorLock();
        if (ret < 0)
            throw new PedDevException(EPedDevException.PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK);
        ISlotAllocator slotAllocator = slotAllocatorManager.getRSASlotAllocator();

        try {
            ret = findOrPreallocate(index, slotAllocator, false);
            return pedDevice.readRSAKey((byte) ret);

        } catch (PedDevException e) {
            e.printStackTrace();
            throw e;
        } finally {
            slotAllocatorManager.releaseSlotAllocatorLock();
        }

    }

}

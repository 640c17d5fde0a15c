/*
 * Gives one shared IccManager that powers up, detects and closes cards in a contact reader slot
 * through CardReaderNative. getInstance builds the instance on first use, and its constructor
 * obtains the shared RpcClient. Each reader call then runs under that client's mLock, so these
 * native calls never overlap with other code holding the same lock. finalize releases the client
 * and clears the instance, so a later getInstance starts over.
 */
package com.pax.api;

import android.util.Log;

import java.io.IOException;

import pax.util.CardReaderNative;
import pax.util.RpcClient;

/**
 * Singleton wrapper over the contact card (ICC) reader's native calls. As in PukManager, every
 * call holds mRpcClient.mLock. A nonzero native result is thrown as its own code, an IOException
 * carries its message, and a missing native library becomes code 100.
 */
public class IccManager {
    private static final String TAG = "IccManager";
    private static IccManager uniqueInstance = null;
    private RpcClient mRpcClient;

    /**
     * When the RpcClient cannot be obtained, the failure is reported as code 99, the RPC I/O
     * error, and no instance is stored.
     */
    private IccManager() throws IccException {
        try {
            mRpcClient = RpcClient.getInstance();
        } catch (PosSideException e) {
            e.printStackTrace();
            throw new IccException(99);
        }

        // Passes this manager with true; finalize passes false for the same manager.
        RpcClient.synManagersStatus(this, true);
    }

    public static IccManager getInstance() throws IccException {
        if (null == uniqueInstance) {
            uniqueInstance = new IccManager();
        }

        return uniqueInstance;
    }

    /**
     * Powers the card in slot on and returns its answer to reset.
     */
    public byte[] iccInit(byte slot) throws IccException {
        // The native call fills this 64-byte buffer and writes the ATR length into atrLen[0]. Only
        // that many bytes are copied out, so an ATR of 19 bytes returns a 19-byte array.
        byte[] atr = new byte[64];
        int[] atrLen = new int[1];
        synchronized (mRpcClient.mLock) {
            try {
                int ret = CardReaderNative.IccInit(slot, atr, atrLen);
                if (ret != 0) {
                    throw new IccException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                // Thrown with the text only, so exceptionCode stays 99;
                // BaseException.searchMessage can turn a decimal message back into its code.
                throw new IccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new IccException(100);
            }
        }
        byte[] result = new byte[atrLen[0]];
        System.arraycopy(atr, 0, result, 0, atrLen[0]);
        return result;
    }

    /**
     * True when a card sits in slot; an empty slot is not an error.
     */
    public boolean iccDetect(byte slot) throws IccException {
        synchronized (mRpcClient.mLock) {
            try {
                int ret = CardReaderNative.IccDetect(slot);
                // Native result 2 means the slot is empty and 0 means a card is present; any other
                // value, say 5, is thrown as IccException(5) with message "5".
                if (ret == 2) {
                    return false;
                }
                if (ret != 0) {
                    throw new IccException(ret);
                }
                return true;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new IccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new IccException(100);
            }
        }
    }

    public void iccClose(byte slot) throws IccException {
        synchronized (mRpcClient.mLock) {
            try {
                int ret = CardReaderNative.IccClose(slot);
                if (ret != 0) {
                    throw new IccException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new IccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new IccException(100);
            }
        }
    }

    public void finalize() throws IccException {
        try {
            // The null check makes a second call do nothing; any Throwable during teardown is
            // rethrown as code 99.
            if (null != this.mRpcClient) {
                System.out.println("IccManager finalize()");
                RpcClient.synManagersStatus(this, false);
                this.mRpcClient.finalize();
                this.mRpcClient = null;
                uniqueInstance = null;
                super.finalize();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IccException(99);
        }
    }
}

package com.pax.api;

import android.util.Log;

import java.io.IOException;

import pax.util.CardReaderNative;
import pax.util.RpcClient;

/**
 * Singleton wrapper over the native calls for an SLE4442 memory card in a contact slot. As in
 * PukManager, every call holds mRpcClient.mLock. A nonzero native result is thrown as its own
 * code, an IOException carries its message, and a missing native library becomes code 100.
 */
public class Sle4442Manager {
    private static final String TAG = "Sle4442Manager";
    private static Sle4442Manager uniqueInstance = null;
    private RpcClient mRpcClient;

    private Sle4442Manager() throws Sle4442Exception {
        try {
            mRpcClient = RpcClient.getInstance();
        } catch (PosSideException e) {
            e.printStackTrace();
            throw new Sle4442Exception(99);
        }

        RpcClient.synManagersStatus(this, true);
    }

    public static Sle4442Manager getInstance() throws Sle4442Exception {
        if (null == uniqueInstance) {
            uniqueInstance = new Sle4442Manager();
        }

        return uniqueInstance;
    }

    /**
     * Runs one native call under the lock and turns its result into the exception pattern.
     */
    private interface NativeCall {
        int run() throws IOException;
    }

    private void call(NativeCall call) throws Sle4442Exception {
        synchronized (mRpcClient.mLock) {
            try {
                int ret = call.run();
                if (ret != 0) {
                    throw new Sle4442Exception(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new Sle4442Exception(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new Sle4442Exception(100);
            }
        }
    }

    public void Sle4442Open(byte slot) throws Sle4442Exception {
        call(() -> CardReaderNative.Sle4442Open(slot));
    }

    public void Sle4442Close(byte slot) throws Sle4442Exception {
        call(() -> CardReaderNative.Sle4442Close(slot));
    }

    /**
     * Resets the card and returns its 4-byte answer to reset.
     */
    public byte[] Sle4442Reset(byte slot) throws Sle4442Exception {
        final byte[] out = new byte[4];
        call(() -> CardReaderNative.Sle4442Reset(slot, out));
        return out;
    }

    /**
     * Reads len bytes of main memory from offset.
     */
    public byte[] Sle4442ReadMMem(byte slot, int offset, int len) throws Sle4442Exception {
        final byte[] out = new byte[Math.max(len, 0)];
        call(() -> CardReaderNative.Sle4442ReadMMem(slot, offset, len, out));
        return out;
    }

    /**
     * Writes len bytes of data to main memory at offset; needs the PSC verified.
     */
    public void Sle4442WriteMMem(byte slot, int offset, int len, byte[] data) throws Sle4442Exception {
        call(() -> CardReaderNative.Sle4442WriteMMem(slot, offset, len, data));
    }

    /**
     * Returns the 32 protection bits as 4 bytes.
     */
    public byte[] Sle4442ReadProMMem(byte slot) throws Sle4442Exception {
        final byte[] out = new byte[4];
        call(() -> CardReaderNative.Sle4442ReadProMMem(slot, out));
        return out;
    }

    /**
     * Protects main memory bytes offset..offset+len-1 for good; data must equal their content.
     */
    public void Sle4442WriteProMMem(byte slot, int offset, int len, byte[] data) throws Sle4442Exception {
        call(() -> CardReaderNative.Sle4442WriteProMMem(slot, offset, len, data));
    }

    /**
     * Presents the 3-byte PSC.
     */
    public void Sle4442VerifySc(byte slot, byte[] psc) throws Sle4442Exception {
        call(() -> CardReaderNative.Sle4442VerifySc(slot, psc));
    }

    /**
     * Changes the PSC; needs the PSC verified.
     */
    public void Sle4442UpdateSc(byte slot, byte[] psc) throws Sle4442Exception {
        call(() -> CardReaderNative.Sle4442UpdateSc(slot, psc));
    }

    /**
     * Does nothing once mRpcClient is null. Otherwise it unregisters, finalizes the client and
     * clears the singleton, and any Throwable becomes code 99.
     */
    public void finalize() throws Sle4442Exception {
        try {
            if (null != this.mRpcClient) {
                System.out.println("Sle4442Manager finalize()");
                RpcClient.synManagersStatus(this, false);
                this.mRpcClient.finalize();
                this.mRpcClient = null;
                uniqueInstance = null;
                super.finalize();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new Sle4442Exception(99);
        }
    }
}

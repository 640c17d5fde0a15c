/*
 * Gives one shared ModemManager that dials, checks the line, sends and receives data and hangs up
 * through ModemNative. getInstance creates the instance on first use, and its constructor takes
 * the shared RpcClient. Each call synchronizes on that client's mLock, so modem calls never run
 * alongside other code holding that lock. Native results go through check, which turns nonzero
 * codes into ModemException. finalize releases the client and clears the instance, so getInstance
 * rebuilds it.
 */
package com.pax.api;

import android.util.Log;

import com.pax.api.model.COMM_PARA;

import java.io.IOException;

import pax.util.ModemNative;
import pax.util.RpcClient;

/**
 * Singleton wrapper over the modem native calls; every call holds mRpcClient.mLock. A nonzero
 * native result is thrown as its own code (12: no data received), an IOException carries its
 * message, and a missing native library becomes code 100.
 */
public class ModemManager {
    private static final String TAG = "ModemManager";
    /**
     * Fixed receive buffer for modemRxd, so one call never returns more than this many bytes.
     */
    private static final int RX_BUFFER_SIZE = 2048;
    private static ModemManager uniqueInstance = null;
    private RpcClient mRpcClient;

    private ModemManager() throws ModemException {
        try {
            mRpcClient = RpcClient.getInstance();
        } catch (PosSideException e) {
            e.printStackTrace();
            // No instance is stored when the RpcClient cannot be obtained; the caller sees code
            // 99.
            throw new ModemException(99);
        }

        RpcClient.synManagersStatus(this, true);
    }

    public static ModemManager getInstance() throws ModemException {
        if (null == uniqueInstance) {
            uniqueInstance = new ModemManager();
        }

        return uniqueInstance;
    }

    /**
     * Zero is success; any other native result becomes a ModemException with that code, so 12
     * gives the message "12" while 98 to 101 get their shared texts.
     */
    private static void check(int ret) throws ModemException {
        if (ret != 0) {
            throw new ModemException(ret);
        }
    }

    /**
     * Dials dialNumber (numbers separated by ';', ending with '.'); block 1 waits until the line
     * is connected. The dial parameters must be given.
     */
    public void modemDial(COMM_PARA para, String dialNumber, byte block) throws ModemException {
        // Both checks run before the lock is taken, so a null argument fails with code 98 without
        // reaching the native layer.
        if (null == para || null == dialNumber) {
            throw new ModemException(98);
        }
        synchronized (mRpcClient.mLock) {
            try {
                // dialNumber is encoded in the platform default charset before the native call.
                check(ModemNative.ModemDial(dialNumber.getBytes(), block));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new ModemException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new ModemException(100);
            }
        }
    }

    /**
     * The line status: 0, 8 or 9 connected, 10 connecting, anything else not connected.
     */
    public byte modemCheck() throws ModemException {
        synchronized (mRpcClient.mLock) {
            try {
                // Not passed through check, because the native value is the status itself; the
                // cast keeps only its low eight bits.
                return (byte) ModemNative.ModemCheck();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new ModemException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new ModemException(100);
            }
        }
    }

    public void modemTxd(byte[] data) throws ModemException {
        if (null == data) {
            throw new ModemException(98);
        }
        synchronized (mRpcClient.mLock) {
            try {
                // The full array length is sent, so an empty array passes length 0 to the native
                // call.
                check(ModemNative.ModemTxd(data, data.length));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new ModemException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new ModemException(100);
            }
        }
    }

    /**
     * What has been received so far, at most 2048 bytes; code 12 when nothing is waiting.
     */
    public byte[] modemRxd() throws ModemException {
        byte[] buffer = new byte[RX_BUFFER_SIZE];
        int[] len = new int[1];
        synchronized (mRpcClient.mLock) {
            try {
                // The native call writes the received count into len[0]; when nothing is waiting
                // it returns 12 and no array is built.
                check(ModemNative.ModemRxd(buffer, len));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new ModemException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new ModemException(100);
            }
        }
        // Copies only the received bytes, so 5 received bytes give a 5-byte result rather than the
        // whole 2048-byte buffer.
        byte[] data = new byte[len[0]];
        System.arraycopy(buffer, 0, data, 0, len[0]);
        return data;
    }

    /**
     * One received byte in asynchronous mode; code 12 when nothing is waiting.
     */
    public byte modemAsyncGet() throws ModemException {
        byte[] ch = new byte[1];
        synchronized (mRpcClient.mLock) {
            try {
                // The native call stores the byte in ch[0], which is returned only when check
                // passed.
                check(ModemNative.ModemAsyncGet(ch));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new ModemException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new ModemException(100);
            }
        }
        return ch[0];
    }

    public void modemReset() throws ModemException {
        synchronized (mRpcClient.mLock) {
            try {
                check(ModemNative.ModemReset());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new ModemException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new ModemException(100);
            }
        }
    }

    public void hangOff() throws ModemException {
        synchronized (mRpcClient.mLock) {
            try {
                check(ModemNative.OnHook());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new ModemException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new ModemException(100);
            }
        }
    }

    public void finalize() throws ModemException {
        try {
            // Teardown runs only while mRpcClient is set, so repeated calls do nothing; any
            // Throwable is rethrown as code 99.
            if (null != this.mRpcClient) {
                RpcClient.synManagersStatus(this, false);
                this.mRpcClient.finalize();
                this.mRpcClient = null;
                uniqueInstance = null;
                super.finalize();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new ModemException(99);
        }
    }
}

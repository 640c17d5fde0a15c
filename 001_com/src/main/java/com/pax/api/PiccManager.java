/*
 * Exposes the contactless reader to Java. Each public method passes its arguments to one
 * CardReaderNative call inside a block synchronized on the shared RpcClient's lock, then maps the
 * integer result or the failure to a PiccException. getInstance creates the singleton lazily: it
 * obtains the RpcClient and registers the manager through RpcClient.synManagersStatus. finalize
 * undoes that registration and clears the singleton, so a later getInstance builds a fresh one.
 * Result holders such as PiccCardInfo, APDU_RESP and byte buffers are allocated here in Java and
 * passed to the native call, which fills them before they are returned.
 */
package com.pax.api;

import android.util.Log;

import com.pax.api.model.APDU_RESP;
import com.pax.api.model.APDU_SEND;
import com.pax.api.model.PICC_PARA;

import java.io.IOException;

import pax.util.CardReaderNative;
import pax.util.RpcClient;

/**
 * Singleton wrapper over the internal contactless reader's native calls. As in PukManager, every
 * call holds mRpcClient.mLock. A nonzero native result is thrown as its own code, an IOException
 * carries its message, and a missing native library becomes code 100.
 */
public class PiccManager {
    private static final String TAG = "PiccManager";
    private static PiccManager uniqueInstance = null;
    /**
     * Its mLock object serializes the native calls of this manager. Only finalize sets this field
     * to null.
     */
    private RpcClient mRpcClient;

    /**
     * What piccDetect found: card type ('A', 'B' or 'M'), serial number, CID and other data.
     */
    public class PiccCardInfo {
        /**
         * The fields start at their Java defaults (0 and null) until CardReaderNative.PiccDetect
         * fills them.
         */
        public byte CardType;
        public byte[] SerialInfo;
        public byte CID;
        public byte[] Other;
    }

    /**
     * If the RPC client cannot be reached, the error surfaces as code 99. Registration through
     * synManagersStatus runs only after mRpcClient has been assigned.
     */
    private PiccManager() throws PiccException {
        try {
            mRpcClient = RpcClient.getInstance();
        } catch (PosSideException e) {
            e.printStackTrace();
            throw new PiccException(99);
        }

        RpcClient.synManagersStatus(this, true);
    }

    /**
     * If the constructor throws, uniqueInstance stays null, so the next call tries again from
     * scratch.
     */
    public static PiccManager getInstance() throws PiccException {
        if (null == uniqueInstance) {
            uniqueInstance = new PiccManager();
        }

        return uniqueInstance;
    }

    /**
     * Zero means success. Any other value, negative ones included, is logged and becomes
     * exceptionCode. Its message is the decimal text unless the value is between 98 and 101.
     */
    private static void check(int ret) throws PiccException {
        if (ret != 0) {
            Log.e(TAG, "ret = " + ret);
            throw new PiccException(ret);
        }
    }

    public void piccOpen() throws PiccException {
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.PiccOpen());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                // An exception built from a message keeps exceptionCode at its default of 99, so
                // callers cannot tell this case apart by code alone.
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError is an Error, not an IOException, so it needs its own catch.
                // It maps to code 100.
                throw new PiccException(100);
            }
        }
    }

    public void piccClose() throws PiccException {
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.PiccClose());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    /**
     * mode 0x72 ('r') reads the reader's parameters into para, 0x77 ('w') writes para, 0x74 ('t')
     * sets the Felica timeout written as digits at the start of para. Returns para.
     */
    public PICC_PARA piccSetup(byte mode, PICC_PARA para) throws PiccException {
        synchronized (mRpcClient.mLock) {
            try {
                // para is passed to the native call and that same object is returned once the call
                // reports 0.
                check(CardReaderNative.PiccSetup(mode, para));
                return para;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    /**
     * Returns null when no card is in the field (native code 3), so a caller can keep polling.
     */
    public PiccCardInfo piccDetect(byte mode) throws PiccException {
        PiccCardInfo info = new PiccCardInfo();
        synchronized (mRpcClient.mLock) {
            try {
                int ret = CardReaderNative.PiccDetect(mode, info);
                // Code 3 is tested before check, so it never becomes an exception; every other
                // nonzero code still throws.
                if (ret == 3) {
                    return null;
                }
                check(ret);
                return info;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    public APDU_RESP piccIsoCommand(byte cid, APDU_SEND send) throws PiccException {
        // A fresh APDU_RESP is created for each command and filled by the native call. It is
        // returned only when that call reports 0.
        APDU_RESP resp = new APDU_RESP();
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.PiccIsoCommand(cid, send, resp));
                return resp;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    public byte[] piccCmdExchange(byte[] cmd, int timeoutMs) throws PiccException {
        // A null or empty command is rejected with code 98 before the lock is taken.
        if (null == cmd || 0 >= cmd.length) {
            throw new PiccException(98);
        }
        // The native side writes into this fixed 1024-byte buffer and stores the number of bytes
        // it used in outLen[0].
        byte[] out = new byte[1024];
        int[] outLen = new int[1];
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.PiccCmdExchange(cmd, timeoutMs, out, outLen));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
        // This copy trims the buffer to the reported length. For example, outLen[0] = 5 gives a
        // 5-byte array holding out[0] to out[4]. It runs outside the lock because out and outLen
        // are local to this call.
        byte[] result = new byte[outLen[0]];
        System.arraycopy(out, 0, result, 0, outLen[0]);
        return result;
    }

    public void piccRemove(byte mode, byte param) throws PiccException {
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.PiccRemove(mode, param));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    public void piccInitFelica(byte rate, byte polarity) throws PiccException {
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.PiccInitFelica(rate, polarity));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    /**
     * led is one light bit (1, 2, 4 or 8); onOff 1 switches it on, 0 off.
     */
    public void piccLight(byte led, byte onOff) throws PiccException {
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.PiccLight(led, onOff));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    public void m1Authority(byte keyType, byte blockNo, byte[] key, byte[] serial) throws PiccException {
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.M1Authority(keyType, blockNo, key, serial));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    public byte[] m1ReadBlock(byte blockNo) throws PiccException {
        // The block is read into a fresh 16-byte array, which is returned only when the native
        // call reports 0.
        byte[] block = new byte[16];
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.M1ReadBlock(blockNo, block));
                return block;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    public void m1WriteBlock(byte blockNo, byte[] data) throws PiccException {
        // data shorter than 16 bytes is rejected with code 98 before any native call; a longer
        // array is passed through unchanged.
        if (null == data || 16 > data.length) {
            throw new PiccException(98);
        }
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.M1WriteBlock(blockNo, data));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    public void m1Operate(byte type, byte blockNo, byte[] value, byte updateBlockNo) throws PiccException {
        synchronized (mRpcClient.mLock) {
            try {
                check(CardReaderNative.M1Operate(type, blockNo, value, updateBlockNo));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PiccException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PiccException(100);
            }
        }
    }

    /**
     * Does nothing once mRpcClient is null. Otherwise it unregisters, finalizes the client and
     * clears the singleton, and any Throwable becomes code 99.
     */
    public void finalize() throws PiccException {
        try {
            if (null != this.mRpcClient) {
                System.out.println("PiccManager finalize()");
                // The manager is unregistered first, and mRpcClient is cleared only after
                // client.finalize returns. If that call throws, the field stays set.
                RpcClient.synManagersStatus(this, false);
                this.mRpcClient.finalize();
                this.mRpcClient = null;
                // With the static reference cleared, getInstance can create a new manager, which
                // looks up the RpcClient again.
                uniqueInstance = null;
                super.finalize();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Checked Throwables from RpcClient.finalize and Object.finalize are folded into code
            // 99 here, so callers only see PiccException.
            throw new PiccException(99);
        }
    }
}

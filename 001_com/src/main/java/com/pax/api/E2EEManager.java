/*
 * Wraps the native E2EE functions of OsPaxApi behind a process-wide singleton that turns their
 * integer results into E2EEException. Each public method follows the same path: check arguments
 * (code 98 when rejected), hold mRpcClient.mLock, call the native function, then copy out only the
 * bytes the native side reports. The native calls use caller-sized buffers and one-element arrays
 * as out-parameters, and holding the lock serialises them with any other code locking the same
 * object. A nonzero result is thrown with that code, an IOException keeps the starting value 99,
 * and a missing native library gives 100. Apart from vpInitContext, the vp methods take no context
 * argument, while the ta methods address contexts by index.
 */
package com.pax.api;

import android.util.Log;

import com.pax.api.model.E2EE_VERSION;
import com.pax.api.model.TA_ENCRYPTED_RESULT;

import java.io.IOException;

import pax.util.OsPaxApi;
import pax.util.RpcClient;

public class E2EEManager {
    private static final String TAG = "E2EEManager";

    // 单件模式
    private static E2EEManager uniqueInstance = null;

    /**
     * Obtained once in the constructor; its mLock object guards every native call in this class.
     */
    private RpcClient mRpcClient = null;

    /**
     * Fails with code 99 when the RPC client cannot be obtained. On success the manager registers
     * itself with RpcClient through synManagersStatus.
     */
    private E2EEManager() throws E2EEException {
        try {
            mRpcClient = RpcClient.getInstance();
        } catch (PosSideException e) {
            e.printStackTrace();
            throw new E2EEException(99);
        }
        RpcClient.synManagersStatus(this, true);
    }

    /**
     * Lazily creates the single instance on the first call, and later calls return the same
     * object. If construction throws, nothing is stored and the next call tries again.
     */
    public static E2EEManager getInstance() throws E2EEException {
        if (uniqueInstance == null) {
            uniqueInstance = new E2EEManager();
        }
        return uniqueInstance;
    }

    /**
     * @param workMode       work mode of the MSR reader
     * @param path           Folder where the E2EE files stored, must not be empty
     * @param identityString identity string which describing this E2EE entity, must not be empty
     * @return the E2EE context ID
     * @brief Initializer for the E2EE context
     */
    public int vpInitContext(byte workMode, String path, String identityString) throws E2EEException {
        // ret starts at 99 so that an IOException thrown before the native call returns is
        // reported as "RPC I/O error".
        int ret = 99;
        // One-element array used as an out-parameter for the context ID written by the native
        // call.
        int[] handle = new int[1];
        if (path == null || path.equals("") || identityString == null || identityString.equals("")) {
            throw new E2EEException(98);
        }

        // the native side expects null-terminated strings
        byte[] pathBytes = (path + '\0').getBytes();
        byte[] identity = (identityString + '\0').getBytes();
        // The limit counts the terminator, so at most 255 bytes of identity text are accepted. A
        // 255-character ASCII string gives 256 bytes and passes, while 256 characters give 257
        // bytes and fail. getBytes uses the platform default charset, so a non-ASCII character can
        // take several bytes.
        if (identity.length > 256) {
            throw new E2EEException(98);
        }

        synchronized (mRpcClient.mLock) {
            try {
                ret = OsPaxApi.VpInitContext(workMode, pathBytes, identity, handle);
                if (ret != 0) {
                    throw new E2EEException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new E2EEException(ret);
            } catch (UnsatisfiedLinkError ule) {
                // Code 100 has no entry in E2EEException, so the message of this exception is just
                // "100".
                throw new E2EEException(100);
            }
        }
        return handle[0];
    }

    /**
     * @param second the key period
     * @brief Set the key period of E2EE context
     */
    public void vpSetKeyPeriod(int second) throws E2EEException {
        int ret = 99;

        synchronized (mRpcClient.mLock) {
            try {
                // No range check is made on the period here; the value goes straight to the native
                // call.
                ret = OsPaxApi.VpSetKeyPeriod(second);
                if (ret != 0) {
                    throw new E2EEException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new E2EEException(ret);
            } catch (UnsatisfiedLinkError ule) {
                throw new E2EEException(100);
            }
        }
    }

    /**
     * @return the Exchange first statement from E2EE context
     * @brief Get the Exchange first statement from E2EE context
     */
    public byte[] vpRetrieveEtb() throws E2EEException {
        int ret = 99;
        // 1028-byte scratch buffer. bufferLength passes its capacity in, and after the call it
        // holds the number of bytes to copy.
        byte[] buffer = new byte[1028];
        int[] bufferLength = new int[1];
        bufferLength[0] = buffer.length;

        byte[] output = null;
        synchronized (mRpcClient.mLock) {
            try {
                ret = OsPaxApi.VpRetrieveEtb(buffer, bufferLength);
                if (ret != 0) {
                    throw new E2EEException(ret);
                }
                // Trims to the reported length so callers get only the written bytes. For example,
                // a reported length of 300 yields a 300-byte array taken from the start of the
                // 1028-byte buffer.
                output = new byte[bufferLength[0]];
                System.arraycopy(buffer, 0, output, 0, bufferLength[0]);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new E2EEException(ret);
            } catch (UnsatisfiedLinkError ule) {
                throw new E2EEException(100);
            }
        }
        return output;
    }

    /**
     * @param dataType  kind of data being encrypted
     * @param plainData plain data, 1 to 255 bytes
     * @return the encrypted data
     * @brief Encrypt a piece of plain data
     */
    public byte[] vpEncryptData(int dataType, byte[] plainData) throws E2EEException {
        int ret = 99;
        int[] bufferLength = new int[1];
        bufferLength[0] = 2048;
        byte[] buffer = new byte[2048];
        byte[] encryptedData = null;

        // Plain data must be 1 to 255 bytes. Null, empty or longer input fails with 98 before the
        // lock is taken.
        if (plainData == null || plainData.length == 0 || plainData.length > 255) {
            throw new E2EEException(98);
        }

        synchronized (mRpcClient.mLock) {
            try {
                // dataType is not validated here and is passed through unchanged.
                ret = OsPaxApi.VpEncryptData(dataType, plainData, buffer, bufferLength);
                if (ret != 0) {
                    throw new E2EEException(ret);
                }

                encryptedData = new byte[bufferLength[0]];
                System.arraycopy(buffer, 0, encryptedData, 0, bufferLength[0]);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new E2EEException(ret);
            } catch (UnsatisfiedLinkError ule) {
                throw new E2EEException(100);
            }
        }
        return encryptedData;
    }

    /**
     * @return the version flag, date number and version string
     * @brief Get the E2EE version info
     */
    public E2EE_VERSION vpGetVersionInfo() throws E2EEException {
        int ret = 99;
        byte[] versionFlag = new byte[1];
        int[] date = new int[1];
        byte[] version = new byte[32];

        synchronized (mRpcClient.mLock) {
            try {
                ret = OsPaxApi.VpGetVersionInfo(versionFlag, date, version);
                if (ret != 0) {
                    throw new E2EEException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new E2EEException(ret);
            } catch (UnsatisfiedLinkError ule) {
                throw new E2EEException(100);
            }
        }
        // The version text lives in a fixed 32-byte buffer. trim() removes trailing zero bytes
        // along with spaces, because it drops every character up to and including U+0020 at both
        // ends.
        return new E2EE_VERSION(versionFlag[0], date[0], new String(version).trim());
    }

    /**
     * @brief Set the current E2EE context to idle
     */
    public void vpSetIdle() throws E2EEException {
        int ret = 99;

        synchronized (mRpcClient.mLock) {
            try {
                ret = OsPaxApi.VpSetIdle();
                if (ret != 0) {
                    throw new E2EEException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new E2EEException(ret);
            } catch (UnsatisfiedLinkError ule) {
                throw new E2EEException(100);
            }
        }
    }

    public void vpDestroyContext() throws E2EEException {
        int ret = 99;

        synchronized (mRpcClient.mLock) {
            try {
                ret = OsPaxApi.VpDestroyContext();
                if (ret != 0) {
                    throw new E2EEException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new E2EEException(ret);
            } catch (UnsatisfiedLinkError ule) {
                throw new E2EEException(100);
            }
        }
    }

	/*****************************
	 * Transaction Accelerator API
	 ******************************/

    /**
     * @param index          it is ta number
     * @param binTable       BIN exception table
     * @param identityString identity of E2EE entity
     * @brief Initialize an encryption context for transaction
     */
    public void taInitContext(int index, byte[] binTable, String identityString) throws E2EEException {
        int ret = 99;
        // binTable and identityString must both be non-empty, otherwise the call fails with 98;
        // index is passed unchecked.
        if (binTable == null || binTable.length == 0 || identityString == null || identityString.equals("")) {
            throw new E2EEException(98);
        }

        // Null-terminated as in vpInitContext, but here the identity length is not checked before
        // the native call.
        byte[] identity = (identityString + '\0').getBytes();

        synchronized (mRpcClient.mLock) {
            try {
                ret = OsPaxApi.TaInitContext(index, binTable, identity);
                if (ret != 0) {
                    throw new E2EEException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new E2EEException(ret);
            } catch (UnsatisfiedLinkError ule) {
                throw new E2EEException(100);
            }
        }
    }

    /**
     * @param index     E2EE context ID
     * @param panRecord pan need be encipher
     * @return the encrypted data and the merchant id
     * @brief Encipher a piece of PAN data
     */
    public TA_ENCRYPTED_RESULT taEncryptData(int index, byte[] panRecord) throws E2EEException {
        int ret = 99;
        // Output capacity is 2048 bytes for the ciphertext and 32 bytes for the merchant ID.
        // bufferLength comes back holding the ciphertext length.
        byte[] buffer = new byte[2048];
        byte[] merchId = new byte[32];
        int[] bufferLength = new int[1];
        bufferLength[0] = 2048;
        if (panRecord == null || panRecord.length == 0) {
            throw new E2EEException(98);
        }

        TA_ENCRYPTED_RESULT result = null;

        synchronized (mRpcClient.mLock) {
            try {
                ret = OsPaxApi.TaEncryptData(index, panRecord, buffer, bufferLength, merchId);
                if (ret != 0) {
                    throw new E2EEException(ret);
                }
                // The result object is built only after a zero return, so a failed call never
                // yields a partly filled result.
                result = new TA_ENCRYPTED_RESULT();
                result.EncryptedData = new byte[bufferLength[0]];
                System.arraycopy(buffer, 0, result.EncryptedData, 0, bufferLength[0]);
                // The merchant ID is a fixed 32-byte field, and trim() strips its trailing zero
                // padding.
                result.MerchantId = new String(merchId).trim();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new E2EEException(ret);
            } catch (UnsatisfiedLinkError ule) {
                throw new E2EEException(100);
            }
        }
        return result;
    }

    /**
     * Releases the context selected by index, with the same error mapping as the other native
     * calls.
     */
    public void taDestroyContext(int index) throws E2EEException {
        int ret = 99;

        synchronized (mRpcClient.mLock) {
            try {
                ret = OsPaxApi.TaDestroyContext(index);
                if (ret != 0) {
                    throw new E2EEException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new E2EEException(ret);
            } catch (UnsatisfiedLinkError ule) {
                throw new E2EEException(100);
            }
        }
    }

}

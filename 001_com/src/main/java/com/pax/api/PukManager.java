/*
 * Reads and writes a public key record by key id through native OsPaxApi calls, using one lazily
 * created instance registered with RpcClient. Both reads and writes always hold RpcClient's mLock,
 * whatever the multi-lock setting. A nonzero native code becomes a PukException with that code, an
 * IOException keeps its message, and a missing native library becomes code 100.
 */
package com.pax.api;

import android.util.Log;

import java.io.IOException;

import pax.util.OsPaxApi;
import pax.util.RpcClient;

public class PukManager {
    private static final String TAG = "PukManager";
    private static PukManager uniqueInstance = null;
    private RpcClient mRpcClient;
	
    /**
     * Failure to obtain the RpcClient becomes code 99. Registration happens only after the client
     * is set.
     */
    private PukManager()
    		throws PukException
    {
		try {
			mRpcClient = RpcClient.getInstance();
		} catch (PosSideException e) {
			e.printStackTrace();
            throw new PukException(99);
		}
		
		RpcClient.synManagersStatus(this, true);
    }

    public static PukManager getInstance()
    		throws PukException
    {
        if (null == uniqueInstance) {
            uniqueInstance = new PukManager();
        }

        return uniqueInstance;
    }

    /**
     * Preallocated output buffers that ReadPuk fills in place. Both are sized before the native
     * call.
     */
    public class PukInfo{
        public byte[] pubKey;
        public byte[] sigInfo;
        public PukInfo(){
            pubKey =  null;
            sigInfo =  null;
            pubKey = new byte[264];
            sigInfo = new byte[27];
        }
    }

    /**
     * A fresh PukInfo is filled for each call and returned only when ReadPuk returns 0.
     */
    public PukInfo readPuk(byte keyId)throws PukException{
        PukInfo pukInfo = new PukInfo();

        synchronized (mRpcClient.mLock) {
            try {
                int ret;
                ret = OsPaxApi.ReadPuk(keyId, pukInfo.pubKey, pukInfo.sigInfo);
                if (ret != 0) {
                    throw new PukException(ret);
                }

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PukException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PukException(100);
            }
        }

        return pukInfo;
    }

    public void writePuk(byte keyId, byte[] sigInfo)
            throws PukException
    {
        // A null or empty sigInfo is rejected with -1 before the lock is taken. Otherwise the
        // whole array length is passed to WritePuk.
        if (null == sigInfo || (0 >= sigInfo.length)) {
            throw new PukException(-1);
        }
        synchronized (mRpcClient.mLock) {
            try {
                int ret;
                ret = OsPaxApi.WritePuk(keyId, sigInfo, sigInfo.length);
                if (ret != 0) {
                    throw new PukException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PukException(e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                throw new PukException(100);
            }
        }
    }

    /**
     * Works only while mRpcClient is non-null, unregistering and clearing both references. Any
     * Throwable becomes code 99.
     */
    public void finalize()
    		throws PukException
    {
    	try {
	    	if (null != this.mRpcClient) {
	    		System.out.println("PukManager finalize()");
	    		RpcClient.synManagersStatus(this, false);
	    		this.mRpcClient.finalize();
	    		this.mRpcClient = null;
	    		uniqueInstance = null;
	    		super.finalize();
	    	}
    	} catch (Throwable e) {
    		e.printStackTrace();
            throw new PukException(99);
		}
    }
}

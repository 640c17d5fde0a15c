/*
 * Opens, closes, resets, reads from and writes to numbered serial-style ports, plus USB switching
 * and port discovery, behind one shared instance. Each public method checks its arguments, then
 * runs a private worker either directly or inside a block synchronized on the RpcClient's mLock,
 * depending on PaxUtil.isMultiLockSupport(). On a D800, channel 0 goes through ApComNative and its
 * open state is tracked here, channel 1 is sent to OS port 0, and every other channel number goes
 * to OsPaxApi unchanged. Native return codes, IOExceptions and missing native libraries are all
 * turned into PortException.
 */
package com.pax.api;

import android.util.Log;

import com.pax.api.model.DEVICE_INFO;

import java.io.IOException;

import pax.util.ApComNative;
import pax.util.DevUtils;
import pax.util.OsPaxApi;
import pax.util.PaxUtil;
import pax.util.RpcClient;

public class PortManager {
    private static final String TAG = "PortManager";
    /**
     * Open state of the ApComNative port only (D800 channel 0); the other ports keep their state
     * in the OS layer, so close and reset of channel 0 fail with code 3 unless an open on this
     * instance set this flag.
     */
    private boolean apComIsOpen = false;
    private RpcClient mRpcClient;
    /**
     * Singleton slot filled by getInstance and cleared by finalize, so a later getInstance builds
     * a fresh instance.
     */
    private static PortManager uniqueInstance = null;

    /**
     * A failure to obtain the RpcClient becomes PortException(99); after that the instance
     * registers itself through synManagersStatus(this, true), which finalize reverses with false.
     */
    private PortManager() throws PortException {
        try {
            mRpcClient = RpcClient.getInstance();
        } catch (PosSideException e) {
            e.printStackTrace();
            throw new PortException(99);
        }
        RpcClient.synManagersStatus(this, true);
    }

    /**
     * Synchronized so concurrent first calls build one instance; if the constructor throws, the
     * slot stays null and the next call tries again.
     */
    public static synchronized PortManager getInstance() throws PortException {
        if (uniqueInstance == null) {
            uniqueInstance = new PortManager();
        }
        return uniqueInstance;
    }
    
    // Returns false for the serial settings listed here, true for all others.
    private boolean checkAttr(String attr) {
        if (!attr.equalsIgnoreCase("115200,7,o,1") && !attr.equalsIgnoreCase("115200,7,e,1") && !attr.equalsIgnoreCase("115200,7,e,2") && !attr.equalsIgnoreCase("115200,8,o,1") && !attr.equalsIgnoreCase("115200,8,e,1") && !attr
                .equalsIgnoreCase("115200,8,e,2"))
            return true;
        else
            return false;
    }

    /**
     * Worker shared by both locking paths of portOpen; attr is read only for D800 channel 0, while
     * attr_ext, the NUL-terminated bytes, goes to the OS call.
     */
    private void portOpenEx(byte channel, String attr, byte[] attr_ext) throws PortException {
        if (!isSupportChannel(channel)) {
            throw new PortException(2);
        }

        // For channel 0 the setting string is upper-cased and must split into four comma fields:
        // baud, data bits, parity letter, stop bits. For example "9600,8,n,1" becomes
        // ApComNative.open(9600, 8, 'N', 1); "9600,8,n" (three fields) or a non-numeric baud gives
        // code -2.
        if (isD800Com0(channel)) {
            String upperAttr = attr.toUpperCase();
            String[] fields = upperAttr.split(",");
            if (fields.length != 4 || !checkAttr(upperAttr))
                throw new PortException(-2);

            try {
                ApComNative.open(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), (byte) fields[2].charAt(0),
                        Integer.parseInt(fields[3]));
                apComIsOpen = true;
            } catch (NumberFormatException e) {
                Log.e(TAG, "open serial port failed, NumberFormatException");
                throw new PortException(-2);
            }
        } else {
            try {
                // On a D800, channel 1 is served by OS port 0; this mapping is repeated in every
                // OS-backed worker below.
                byte port = isD800Com1(channel) ? (byte) 0 : channel;
                byte ret = OsPaxApi.PortOpen(port, attr_ext);
                // Any nonzero OS result is passed on as the exception code.
                if (ret != 0) {
                    throw new PortException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PortException(e.getMessage());
            } catch (java.lang.UnsatisfiedLinkError e) {
                throw new PortException(100);
            }
        }
    }

    /**
     * An empty or null attr is accepted only for channel 11, which then opens with "115200,8,n,1";
     * every other channel must give a setting string.
     */
    public void portOpen(byte channel, String attr) throws PortException {
        byte[] attr_ext;
        if (attr != null && !attr.isEmpty()) {
            // The native side gets a NUL-terminated byte string, encoded with the platform default
            // charset.
            attr_ext = (attr + '\0').getBytes();
        } else {
            if (channel == 11) {
                attr_ext = "115200,8,n,1\0".getBytes();
            } else {
                throw new PortException(98, "attr cannot be null or an empty string");
            }
        }

        // Without multi-lock support all port calls share one lock, so only one of them runs at a
        // time.
        if (PaxUtil.isMultiLockSupport()) {
            portOpenEx(channel, attr, attr_ext);
        } else {
            synchronized (mRpcClient.mLock) {
                portOpenEx(channel, attr, attr_ext);
            }
        }
    }

    /**
     * Channel 0 on a D800 is closed only if this instance opened it; apComIsOpen is cleared so a
     * second close throws code 3.
     */
    private void portCloseEx(byte channel) throws PortException {
        if (!isSupportChannel(channel)) {
            throw new PortException(2);
        }

        if (isD800Com0(channel)) {
            if (apComIsOpen == true) {
                ApComNative.close();
                apComIsOpen = false;
            } else {
                throw new PortException(3);
            }
        } else {
            try {
                byte port = isD800Com1(channel) ? (byte) 0 : channel;
                byte ret = OsPaxApi.PortClose(port);
                if (ret != 0) {
                    throw new PortException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PortException(e.getMessage());
            } catch (java.lang.UnsatisfiedLinkError e) {
                throw new PortException(100);
            }
        }
    }

    public void portClose(byte channel) throws PortException {
        if (PaxUtil.isMultiLockSupport()) {
            portCloseEx(channel);
        } else {
            synchronized (mRpcClient.mLock) {
                portCloseEx(channel);
            }
        }
    }

    /**
     * Channel validation is done by portReset before this runs; channel 0 on a D800 clears the
     * ApComNative buffer instead of calling the OS.
     */
    private void portResetEx(byte channel) throws PortException {
        if (isD800Com0(channel)) {
            if (apComIsOpen == true) {
                ApComNative.clear_buffer();
            } else {
                throw new PortException(3);
            }
        } else {
            try {
                byte port = isD800Com1(channel) ? (byte) 0 : channel;
                byte ret = OsPaxApi.PortReset(port);
                if (ret != 0) {
                    throw new PortException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PortException(e.getMessage());
            } catch (java.lang.UnsatisfiedLinkError e) {
                throw new PortException(100);
            }
        }
    }

    public void portReset(byte channel) throws PortException {
        if (!isSupportChannel(channel)) {
            throw new PortException(2);
        }
        if (PaxUtil.isMultiLockSupport()) {
            portResetEx(channel);
        } else {
            synchronized (mRpcClient.mLock) {
                portResetEx(channel);
            }
        }
    }

    /**
     * The whole array is sent in one call; for channel 0, any zero or positive result from
     * ApComNative.send counts as success.
     */
    private void portSendsEx(byte channel, byte[] str) throws PortException {
        if (isD800Com0(channel)) {
            int ret = ApComNative.send(str);
            // -19 from the native send becomes code 3; any other negative result is the error code.
            if (ret == -19) {
                throw new PortException(3);
            } else if (ret < 0) {
                throw new PortException(ret);
            }
        } else {
            try {
                byte port = isD800Com1(channel) ? (byte) 0 : channel;
                byte ret = OsPaxApi.PortSends(port, str, str.length);
                if (ret != 0) {
                    throw new PortException(ret);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PortException(e.getMessage());
            } catch (java.lang.UnsatisfiedLinkError e) {
                throw new PortException(100);
            }
        }
    }

    public void portSends(byte channel, byte[] str) throws PortException {
        if (str == null) {
            throw new PortException(98, "str cannot be null.");
        }
        if (!isSupportChannel(channel)) {
            throw new PortException(2);
        }
        if (PaxUtil.isMultiLockSupport()) {
            portSendsEx(channel, str);
        } else {
            synchronized (mRpcClient.mLock) {
                portSendsEx(channel, str);
            }
        }
    }

    /**
     * Returns at most usRcvLen bytes, trimmed to what arrived; usRcvLen is already known to be
     * positive.
     */
    private byte[] portRecvsEx(byte channel, int usRcvLen, int ucWaitMs) throws PortException {
        int ret;
        byte[] rcvdata = new byte[usRcvLen];
        byte[] sdata;

        if (isD800Com0(channel)) {
            int recvoverall = 0;
            byte[] rcvalldata = new byte[usRcvLen];

            long recvStartTick = System.currentTimeMillis();
            long recvCurTick;

            // Channel 0 keeps calling recv, each time asking for the bytes still missing, until
            // nothing is missing or ucWaitMs has passed since the first call. With usRcvLen 10, a
            // first recv of 4 bytes is copied to offset 0 and 6 remain; a second recv of 6 fills
            // offsets 4 to 9 and ends the loop.
            do {
                int retSize = ApComNative.recv(rcvdata, usRcvLen, ucWaitMs);
                recvCurTick = System.currentTimeMillis();

                // A timeout is an error (code -1) only if no byte has arrived; once some data is
                // in, the loop ends by time and returns the partial data.
                if (retSize == 0 && recvoverall == 0 && (recvCurTick - recvStartTick) > ucWaitMs) {
                    throw new PortException(-1);
                }

                if (retSize == -19) {
                    throw new PortException(3);
                } else if (retSize < 0) {
                    throw new PortException(retSize);
                }

                if (retSize > 0) {
                    System.arraycopy(rcvdata, 0, rcvalldata, recvoverall, retSize);
                    recvoverall = recvoverall + retSize;
                    usRcvLen = usRcvLen - retSize;
                }
            } while (((recvCurTick - recvStartTick) <= ucWaitMs)
                     && usRcvLen > 0);

            // Partial data is copied into an exact-size array, so the caller reads the byte count
            // from its length.
            if (recvoverall < rcvalldata.length) {
                sdata = new byte[recvoverall];
                System.arraycopy(rcvalldata, 0, sdata, 0, recvoverall);
                return sdata;
            } else {
                return rcvalldata;
            }
        } else {
            try {
                byte port = isD800Com1(channel) ? (byte) 0 : channel;
                ret = OsPaxApi.PortRecvs(port, rcvdata, usRcvLen, ucWaitMs);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new PortException(e.getMessage());
            } catch (java.lang.UnsatisfiedLinkError e) {
                throw new PortException(100);
            }

            if (ret < 0) {
                throw new PortException(ret);
            }
            // The OS return value is the number of bytes read; a zero gives an empty array, not an
            // exception.
            sdata = new byte[ret];
            System.arraycopy(rcvdata, 0, sdata, 0, ret);
            return sdata;
        }
    }

    public byte[] portRecvs(byte channel, int usRcvLen, int ucWaitMs) throws PortException {
        if (usRcvLen <= 0) {
            throw new PortException(98, "usRcvLen must be greater than 0 ");
        }
        if (!isSupportChannel(channel)) {
            throw new PortException(2);
        }
        byte[] retdata = null;
        if (PaxUtil.isMultiLockSupport()) {
            retdata = portRecvsEx(channel, usRcvLen, ucWaitMs);
        } else {
            synchronized (mRpcClient.mLock) {
                retdata = portRecvsEx(channel, usRcvLen, ucWaitMs);
            }
        }
        return retdata;
    }

    /**
     * Only results 0 and 1 count as a status; any other value is thrown as the error code.
     */
    private byte portTxPoolCheckEx(byte channel) throws PortException {
        byte ret;
        try {
            byte port = isD800Com1(channel) ? (byte) 0 : channel;
            ret = OsPaxApi.PortTxPoolCheck(port);
            if(ret != 0 && ret != 1)
                throw new PortException(ret);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            throw new PortException(e.getMessage());
        } catch (java.lang.UnsatisfiedLinkError e) {
            throw new PortException(100);
        }
        return ret;
    }
    
    /**
     * Channel 0 on a D800 reports ApComNative.getTxSize() without taking the lock; the byte cast
     * keeps the low 8 bits, so a size of 200 comes back as -56.
     */
    public byte portTxPoolCheck(byte channel) throws PortException {
        byte ret = 0;
        if (!isSupportChannel(channel)) {
            throw new PortException(2);
        }
        if (isD800Com0(channel)) {
            ret = (byte)ApComNative.getTxSize();
        } else if(PaxUtil.isMultiLockSupport()){
            ret = portTxPoolCheckEx(channel);
        } else {
            synchronized (mRpcClient.mLock) {
                ret = portTxPoolCheckEx(channel);
            }
        }
        
        return ret;
    }
    
    /**
     * The buffer is sized to want_len and trimmed to the count returned by the OS. Codes -2 and -3
     * get their own message text; the byte cast turns -240 into 16, and that value is passed on
     * with the "Modem is running." text.
     */
    private byte[] portPeepEx(byte channel, short want_len) throws PortException {
        byte[] rcvdata = new byte[want_len];
        byte[] sdata = null;
        int ret = 0;
        try {
            byte port = isD800Com1(channel) ? (byte) 0 : channel;
            ret = OsPaxApi.PortPeep(port, rcvdata, want_len);

            if (ret < 0) {
                if (ret == -2) {
                    throw new PortException((byte) ret, "Channel number wrong.");
                } else if (ret == -3) {
                    throw new PortException((byte) ret, "Unopened channel.");
                } else if (ret == -240) {
                    throw new PortException((byte) ret, "Modem is running.");
                }
                throw new PortException((byte) ret);
            }
            sdata = new byte[ret];
            System.arraycopy(rcvdata, 0, sdata, 0, ret);
            return sdata;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            throw new PortException(e.getMessage());
        } catch (java.lang.UnsatisfiedLinkError e) {
            throw new PortException(100);
        }
    }

    public byte[] portPeep(byte channel, short want_len) throws PortException {
        if (!isSupportChannel(channel)) {
            throw new PortException(2);
        }
        // Peeking goes only through OsPaxApi, so channel 0 on a D800 is refused with code 2.
        if (isD800Com0(channel))
            throw new PortException(2);
        if (want_len <= 0) {
            throw new PortException(98, "want_len must be greater than 0 ");
        }
        byte retdata[] = null;
        if (PaxUtil.isMultiLockSupport()) {
            retdata = portPeepEx(channel, want_len);
        } else {
            synchronized (mRpcClient.mLock) {
                retdata = portPeepEx(channel, want_len);
            }
        }
        return retdata;
    }

    /**
     * true is sent to the OS as 1 and false as 0.
     */
    private void portUsbSwitchEx(boolean open) throws PortException {
        try {
            OsPaxApi.usbSwitch(open ? (byte) 1 : (byte) 0);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PortException(e.getMessage());
        } catch (java.lang.UnsatisfiedLinkError e) {
            throw new PortException(100);
        }
    }

    public void portUsbSwitch(boolean open) throws PortException {
        if (PaxUtil.isMultiLockSupport()) {
            portUsbSwitchEx(open);
        } else {
            synchronized (mRpcClient.mLock) {
                portUsbSwitchEx(open);
            }
        }
    }

    /**
     * Accepts every channel number.
     */
    private boolean isSupportChannel(byte ucChannel) {
        return true;
    }

    private boolean isD800Com0(byte channel) {
        if (PaxUtil.isD800() && channel == 0) {
            return true;
        }
        return false;
    }

    private boolean isD800Com1(byte channel) {
        if (PaxUtil.isD800() && channel == 1) {
            return true;
        }
        return false;
    }

    /**
     * Lists the port numbers the device reports, and returns null when device info supports ports
     * but lists none.
     */
    public int[] portInterfaceList() throws PortException {
        int[] paInterface = {};
        DEVICE_INFO deviceInfo = DevUtils.getDeviceInfo();
        // When firmware or port support is not reported, a fixed list is returned: 0x0, 0x1, 0x3
        // and 0xb on a D800, only 0xb elsewhere.
        if (deviceInfo.isFWSupport != 1 || deviceInfo.isPortSupport == 0) {
            if (PaxUtil.isD800()) {
                int[] ports = { 0x0, 0x1, 0x3, 0xb };
                paInterface = ports;
            } else {
                int[] ports = { 0xb };
                paInterface = ports;
            }
        } else {
            // Ports are gathered in order RS232, pinpad, USB host, USB device into a 20-slot
            // buffer; more than 20 entries in total throw ArrayIndexOutOfBoundsException. With 2
            // RS232, 1 pinpad, a USB host port and no USB device port, the result has 4 entries.
            int[] ports = new int[20];
            int num = 0;
            if (deviceInfo.RS232PortsNum > 0) {
                for (int i = 0; i < deviceInfo.RS232PortsNum; i++) {
                    ports[num] = deviceInfo.RS232Ports[i];
                    num++;
                }
            }

            if (deviceInfo.pinpadPortsNum > 0) {
                for (int i = 0; i < deviceInfo.pinpadPortsNum; i++) {
                    ports[num] = deviceInfo.pinpadPorts[i];
                    num++;
                }
            }

            if (deviceInfo.usbHostPort > 0) {
                ports[num] = deviceInfo.usbHostPort;
                num++;
            }
            if (deviceInfo.usbDevPort > 0) {
                ports[num] = deviceInfo.usbDevPort;
                num++;
            }

            if (num == 0) {
                paInterface = null;
            } else {
                paInterface = new int[num];
                System.arraycopy(ports, 0, paInterface, 0, num);
            }
        }
        return paInterface;
    }

    /**
     * Runs only while mRpcClient is set, so a second call does nothing; any Throwable along the
     * way is rethrown as PortException(99).
     */
    @Override
    public void finalize() throws PortException {
        try {
            if (mRpcClient != null) {
                System.out.println("PortManager finalize()");
                RpcClient.synManagersStatus(this, false);
                mRpcClient.finalize();
                mRpcClient = null;
                // Clearing the singleton lets a later getInstance build and register a new
                // manager.
                uniqueInstance = null;
                super.finalize();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new PortException(99);
        }
    }
}

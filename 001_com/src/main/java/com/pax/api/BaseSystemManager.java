/*
 * Wraps terminal system functions behind one shared instance: beeper and sound, clock, timers,
 * serial numbers, environment variables, the font library, the cash drawer, LEDs and base-device
 * status. Most methods forward to a native OsPaxApi call. Native failures become
 * BaseSystemException: an IOException passes its message on, and an UnsatisfiedLinkError becomes
 * code 100, except where a method notes otherwise. Native access is serialized on the RpcClient's
 * mLock monitor. Many public methods delegate to a private "Ex" twin and skip that lock when
 * PaxUtil.isMultiLockSupport() returns true. Callers obtain the object through getInstance, which
 * registers it with RpcClient; finalize unregisters it and clears the singleton.
 */
package com.pax.api;

import android.os.SystemClock;
import android.util.Log;

import com.pax.api.model.BASE_INFO;
import com.pax.api.model.DEVICE_INFO;
import com.pax.api.model.ST_FONT;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import pax.util.DevUtils;
import pax.util.OsPaxApi;
import pax.util.PaxUtil;
import pax.util.RpcClient;

public class BaseSystemManager {
	
	/**
	 * Lazily created by getInstance and reset to null by finalize, so the next getInstance call
	 * builds a fresh manager.
	 */
	private static BaseSystemManager uniqueInstance = null;
	/**
	 * Its mLock field is the monitor that serializes native calls here; finalize sets this to null
	 * after finalizing the client.
	 */
	private RpcClient mRpcClient = null;
	private static final String TAG = "BaseSystemManager";


	/**
	 * A PosSideException while getting the RpcClient is printed and rethrown as code 99, so no
	 * instance exists and uniqueInstance stays null.
	 */
	private BaseSystemManager() throws BaseSystemException {
		try {
			mRpcClient = RpcClient.getInstance();
		} catch (PosSideException e1) {
			e1.printStackTrace();
			throw new BaseSystemException((byte) 99);
		}
		// Registers this manager as active with RpcClient; finalize makes the matching call with
		// false.
		RpcClient.synManagersStatus(this, true);
	}			

	/**
	 * 获取BaseSystemManager单实例。
	 * 
	 * @return BaseSystemManager单实例
	 * @throws BaseSystemException
	 */
	public static synchronized BaseSystemManager getInstance() throws BaseSystemException {
		// The method is static synchronized, so concurrent first calls build only one manager; a
		// failed construction leaves the field null and the next call tries again.
		if (uniqueInstance == null) 
			uniqueInstance = new BaseSystemManager();
		return uniqueInstance;
	}
	/**
	 * 获取Manager版本号
	 * 
	 * @return Manager版本号
	 */
	public String getVersion(){
		return "V1.09";
	}
	/**
	 * we give up soon now, use Thread.sleep(ms)
	 * @param ms
	 * @throws BaseSystemException
	 */
	@Deprecated
	public void delayMs(int ms) throws BaseSystemException {
		// SystemClock.sleep does not throw InterruptedException and takes no lock here, so other
		// threads can still use the native API during the delay.
		SystemClock.sleep(ms);
	}
	
	/**
	 * 嘟一声<br>
	 * 
	 * @throws BaseSystemException
	 */
	public void beep() throws BaseSystemException {
		// The beeper, and every other method that locks unconditionally, holds mLock regardless of
		// isMultiLockSupport.
		synchronized (mRpcClient.mLock) {
			try {
				OsPaxApi.Beep();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			} catch(UnsatisfiedLinkError e) {
				// Code 100 is used throughout this class whenever the native method cannot be
				// linked.
				throw new BaseSystemException((byte) 100);
			}
			
		}
	}
	/**
	 * 仿XXOO蜂鸣器<br>
	 * 
	 * @param times 响声次数
	 * @param len 响声长度(单位:毫秒)
	 * @throws BaseSystemException
	 */
	public void beef(byte times, int len) throws BaseSystemException {
		synchronized (mRpcClient.mLock) {
			try {
				OsPaxApi.Beef(times, len);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			}
		}
	}
	/**
	 * 快速仿XXOO蜂鸣器<br>
	 * 
	 * @param times 响声次数
	 * @param len 响声长度(单位:毫秒)
	 * @throws BaseSystemException
	 */
	public void beepF(byte times, int len) throws BaseSystemException {
		synchronized (mRpcClient.mLock) {
			try {
				OsPaxApi.BeepF(times, len);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			}
		}
	}

	/**       
	 * 播放音频文件<br>
	 * 
	 * @param filename 播放的文件名(含路径),必须是wav格式音频文件:EnduroSound.wav
	 * @param flag 方式：2
	 * @throws BaseSystemException
	 */

	public void soundPlay(String filename, int flag) throws BaseSystemException {
		// Both a missing file name and any flag other than 2 are rejected with code 98 before the
		// lock is taken.
		if (filename == null || filename.equals("")) {
			throw new BaseSystemException((byte) 98);
		}

		if (flag != 2) {
			throw new BaseSystemException((byte) 98);
		}

		// The native side receives the platform-default encoding of the name followed by one zero
		// byte, which acts as the string terminator.
		final String terminatedFilename = filename + '\0';
		synchronized (mRpcClient.mLock) {
			try {
				int ret = OsPaxApi.SoundPlay(terminatedFilename.getBytes(), flag);
				if (ret != 0) {
					// Return codes -1 to -4 get an explanatory message; the cast to byte keeps
					// these small negatives unchanged.
					if (ret == -1) {
						throw new BaseSystemException(
								(byte) ret,
								"Audio file is not exist, or frequence list invalid");
					} else if (ret == -2) {
						throw new BaseSystemException((byte) ret,
								"Audio format is not supported");
					} else if (ret == -3) {
						throw new BaseSystemException((byte) ret,
								"The system volume is zero");
					} else if (ret == -4) {
						throw new BaseSystemException((byte) ret, "Device busy");
					}
					// Any other non-zero result is thrown with only its code.
					throw new BaseSystemException((byte) ret);
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			}
		}
	}
	
	/**
	 * Expands each byte into its high and low nibble, each appended as a decimal number, so 0x25
	 * becomes "25" and a byte array of n BCD bytes yields 2n digits.
	 */
	private String bcd2Str(byte[] hexByte) {
		StringBuffer sb = new StringBuffer(hexByte.length * 2);
		for (int i = 0; i < hexByte.length; i++) {
			sb.append((byte) ((0xf0 & hexByte[i]) >>> 4));
			sb.append((byte) (hexByte[i] & 0x0f));
		}
		return sb.toString();
	}

	/**
	 * 设置系统时间<br>
	 * 
	 * @param str YYMMDDHHMMSS
	 * @throws BaseSystemException
	 */
	public void setTime(String str) throws BaseSystemException {
		if (str == null) {
			throw new BaseSystemException((byte) 98);
		}
		synchronized (mRpcClient.mLock) {
			byte ret = 0;
			try {
				// The check counts bytes in the default charset, so a 12-character string
				// containing a multi-byte character fails with code 7.
				if (str.getBytes().length != 12)
					throw new BaseSystemException((byte) 7);

				byte[] digits = str.getBytes();
				byte[] bcd = new byte[digits.length];

				// Packs each pair of ASCII digits into one BCD byte, for example "45" becomes
				// 0x45. Only the first six of the twelve array slots are filled, and the rest stay
				// zero.
				for (int i = 0; i < digits.length / 2; i++) {
					int highDigit = digits[i * 2];
					int lowDigit = digits[i * 2 + 1];
					if (lowDigit >= 48 && lowDigit <= 57) {
						if (highDigit >= 48 && highDigit <= 57) {
							highDigit -= 48;
							lowDigit -= 48;
							bcd[i] = (byte) (highDigit << 4 | lowDigit);
						} else {
							// The pre-increment turns the zero-based pair index into a one-based
							// error code. If the third pair is "4x", i is 2 and the exception
							// carries code 3.
							throw new BaseSystemException((byte) ++i);
						}
					} else {
						throw new BaseSystemException((byte) ++i);
					}
				}
				// A non-zero native result is kept and thrown outside the try block, after the
				// native exceptions have been handled.
				ret = OsPaxApi.SetTime(bcd);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			}
			if (ret != 0)
				throw new BaseSystemException(ret);
		}
	}

	/**
	 * 获取系统时间
	 * 
	 * @return system time
	 * @throws BaseSystemException
	 */
	public String getTime() throws BaseSystemException {
		// The native call fills seven BCD bytes, which bcd2Str turns into 14 digits with the
		// two-digit year first.
		byte[] bcdTime = new byte[7];
		String time;
		synchronized (mRpcClient.mLock) {
			try {
				OsPaxApi.GetTime(bcdTime);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			}
			String sTime = bcd2Str(bcdTime);
			StringBuffer sb = new StringBuffer();
			// The year uses a fixed pivot: a leading pair from 00 to 49 gets the prefix "20", and
			// 50 to 99 gets "19". The result is the 14 digits preceded by those two.
			int iYear = Integer.parseInt(sTime.substring(0, 2));
			if (iYear >= 0 && iYear <= 49) {
				sb.append("20");
			} else {
				sb.append("19");
			}
			time = sb.append(sTime).toString();
		}
		return time;
	}

	private void timerSetEx(byte num, int tick) throws BaseSystemException {
		try {
			OsPaxApi.TimerSet(num, tick);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
	}
	/**
	 * 定时器设置及开始运行<br>
	 * 
	 * @param num
	 *            第几个 Timer，取值范围0~4
	 * @param tick
	 *            几个10毫秒，0：关闭Timer
	 * @throws BaseSystemException
	 */
	@Deprecated
	public void timerSet(byte num, int tick) throws BaseSystemException {
		// This same pattern recurs in many public methods: the private twin does the native call,
		// and mLock is only taken when isMultiLockSupport is false.
		if(PaxUtil.isMultiLockSupport()) {
			timerSetEx(num,tick);
		} else {
			synchronized (mRpcClient.mLock) {
				timerSetEx(num,tick);
			}
		}
	}
	private int timerCheckEx(byte num) throws BaseSystemException {
		try {
			return OsPaxApi.TimerCheck(num);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
	}
	/**
	 * 查询Timer状态<br>
	 * (例：需要查地0个Timer， 那么nume=0)
	 * 
	 * @param num
	 *            第几个 Timer，取值范围0~4
	 * @return 当前Timer已经走过的时间，而非剩余时间
	 * @throws BaseSystemException
	 */
	
	@Deprecated
	public int timerCheck(byte num) throws BaseSystemException {
		
		// The native value is returned as is. Per the existing doc it is elapsed time, not
		// remaining time.
		if(PaxUtil.isMultiLockSupport()) {
			return timerCheckEx(num);
		} else {
			synchronized (mRpcClient.mLock) {
				return timerCheckEx(num);
			}
		}
	}
	private int getTimerCountEx() throws BaseSystemException {
		try {
			return OsPaxApi.GetTimerCount();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
	}

	/**
	 * 获得系统的Timer个数<br>
	 * 
	 * @return Timer个数
	 * @throws BaseSystemException
	 */
	@Deprecated
	public int getTimerCount() throws BaseSystemException {
		
		if(PaxUtil.isMultiLockSupport()) {
			return getTimerCountEx();
		} else {

			synchronized (mRpcClient.mLock) {
				return getTimerCountEx();
			}
		}
	}
	private String readSNEx() throws BaseSystemException {
		// readSN uses a 32-byte buffer; if the first byte is zero, the empty string initialized
		// above is returned.
		byte[] sn = new byte[32];
		String serial = "";
		try {
			OsPaxApi.ReadSN(sn);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
		// String.trim strips leading and trailing characters at or below space, which removes the
		// zero padding after the serial number.
		if (sn[0] != 0) {
			serial = new String(sn).trim();
		}
		return serial;
	}

	/**
	 * 获得系统SN<br>
	 * 
	 * @return 系统SN
	 * @throws BaseSystemException
	 */
	public String readSN() throws BaseSystemException {
				
		if(PaxUtil.isMultiLockSupport()) {
			return readSNEx();
		} else {
			synchronized (mRpcClient.mLock) {
				return readSNEx();
			}
		}

	}

	/**
	 * 获取设备正确的SN
	 * 
	 * @return SN
	 * @throws BaseSystemException
	 */
	public String readCSN() throws BaseSystemException {
		// 129 bytes match writeCSN's 128-character limit plus the appended zero terminator, for
		// single-byte characters.
		byte[] sn = new byte[129];
		String serial = "";
		synchronized (mRpcClient.mLock) {
			try {
				OsPaxApi.ReadCSN(sn);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			}
			if (sn[0] != 0) {
				serial = new String(sn).trim();
			}
		}
		return serial;
	}

	/**
	 * 获取TUSN信息<br>
	 * 
	 * @return TUSN
	 * @throws BaseSystemException
	 */
	public String readTUSN() throws BaseSystemException {
		byte[] tusn = new byte[129];
		String serial = "";
		synchronized (mRpcClient.mLock) {
			try {
				OsPaxApi.ReadTUSN(tusn);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				// Unlike the other methods, a missing native TUSN function is not an error here:
				// the stack trace is printed and an empty string is returned.
				e.printStackTrace();
				return "";
			}
			if (tusn[0] != 0) {
				serial = new String(tusn).trim();
			}
		}
		return serial;
	}
	
	public void writeCSN(String csn) throws BaseSystemException {
		// Accepts 1 to 128 characters; null, empty or longer input gets code 98 without touching
		// the device.
		if (csn == null || csn.length() == 0 || csn.length() > 128) {
			throw new BaseSystemException((byte) 98);
		}

		final String terminatedCsn = csn + '\0';

		synchronized (mRpcClient.mLock) {

			try {
				OsPaxApi.WriteCSN(terminatedCsn.getBytes());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				// Here an IOException is reported as code 16 instead of carrying its message.
				throw new BaseSystemException((byte)16);
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			}

		}
	}
	private String exReadSNEx() throws BaseSystemException {
		byte[] sn = new byte[32];
		try {
			OsPaxApi.EXReadSN(sn);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
		// Converts all 32 bytes without the first-byte check readSN uses; exReadSN trims the
		// result afterwards.
		return new String(sn);
	}
	/**
	 * 新获得系统SN, 与PayFrame对比字段，只是增加了TRIM去空格,上面readSN老的函数保存
	 * 
	 * @return SN
	 * @throws BaseSystemException
	 */
	public String exReadSN() throws BaseSystemException {
		
		if(PaxUtil.isMultiLockSupport()) {
			// The trim happens outside exReadSNEx, so the untrimmed string never reaches callers.
			return exReadSNEx().trim();
		}else {
			synchronized (mRpcClient.mLock) {
				return exReadSNEx().trim();
			}
		}
	}	

	private byte[] readVerInfoEx() throws BaseSystemException {
		// Only -1 is treated as failure; any other result returns the 10-byte buffer as filled.
		byte[] verInfo = new byte[10];
		try {
			byte ret = OsPaxApi.ReadVerInfo(verInfo);
			if (ret == -1) {
				throw new BaseSystemException(ret, "Get boot version failed");
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
		return verInfo;
	}

	/**
	 * 获取BootLoader版本信息
	 * 
	 * @return BootLoader版本信息
	 * @throws BaseSystemException
	 */
	public byte[] readVerInfo() throws BaseSystemException {
		
		if(PaxUtil.isMultiLockSupport()) {
			return readVerInfoEx();
		} else {

			synchronized (mRpcClient.mLock) {
				return readVerInfoEx();
			}
		}
	}

	private byte[] getTermInfoEx() throws BaseSystemException {
		// The native call fills up to 30 bytes and returns the count, which sizes the copy below.
		// A return of -1 becomes code 98.
		byte[] buf = new byte[30];
		int len = 0;
		try {
			len = OsPaxApi.GetTermInfo(buf);
			if (len == -1)
				throw new BaseSystemException(
						(byte) 98);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
		
		// The buffer is trimmed to the returned length. For example, a return of 12 yields the
		// first 12 bytes of buf.
		byte[] info = new byte[len];
		System.arraycopy(buf, 0, info, 0, len);
		
		return info;
	}
	/**
	 * 根据TAG获得型号，或者取序列号。<br>
	 * 
	 * @return TAG获取到的数据
	 * @throws BaseSystemException
	 */
	public byte[] getTermInfo() throws BaseSystemException {
		
		if(PaxUtil.isMultiLockSupport()) {
			return getTermInfoEx();
		} else {
			synchronized (mRpcClient.mLock) {
				return getTermInfoEx();
			}
		}

	}
	/**
	 * 获取设备标识号--打印相关
	 * 
	 */
	private byte[] getTermInfoExtEx() throws BaseSystemException {
		// An 8192-byte buffer is passed along with its size; a non-negative result is the number
		// of bytes written.
		byte[] infoOut = new byte[8192];
		int infoOutLen = infoOut.length;
		int ret = 0;
		try {
			ret = OsPaxApi.GetTermInfoExt(infoOut, infoOutLen);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
		
		// Four negative codes map to messages and are thrown before the copy, so the copy only
		// ever sees non-negative lengths.
		if (ret == -1) {
			throw new BaseSystemException((byte)ret,
					"The length of output buffer (InfoOut) is not enough.");
		} else if (ret == -2) {
			throw new BaseSystemException((byte)ret,
					"The pointer of output buffer (InfoOut) is NULL.");
		} else if (ret == -3) {
			throw new BaseSystemException((byte)ret,
					"Error when getting the font library of base.");
		} else if (ret == -4) {
			throw new BaseSystemException((byte)ret,
					"Other errors.");
		}
		
		byte[] info = new byte[ret];
		System.arraycopy(infoOut, 0, info, 0, ret);
		return info;
	}
	public byte[] getTermInfoExt() throws BaseSystemException {
		
		if(PaxUtil.isMultiLockSupport()) {
			return getTermInfoExtEx();
		} else {
			synchronized (mRpcClient.mLock) {
				return getTermInfoExtEx();
			}
		}

	}
	private  byte[] pciGetRandomEx(int len) throws BaseSystemException {
		byte[] randombyte = new byte[len];
		try {
			OsPaxApi.PciGetRandom(randombyte);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
		return randombyte;
	}
	/**
	 * 获取随机数
	 * 
	 * @param len
	 *            生成的随机数长度
	 *            取值范围:1-65536
	 * @return len byte长度的随机数
	 * @throws BaseSystemException
	 */
	public byte[] pciGetRandom(int len) throws BaseSystemException {
		// A length outside 1 to 65536 returns null instead of throwing, so callers must check for
		// null.
		if (len <= 0 || len > 65536)
			return null;

		if(PaxUtil.isMultiLockSupport()) {
			return pciGetRandomEx(len);
		} else {

			synchronized (mRpcClient.mLock) {
				return pciGetRandomEx(len);
			}

		}
		
	}

	private byte[] getEnvEx(byte[] name, byte[] value)
			throws BaseSystemException {

		try {
			byte ret = OsPaxApi.GetEnv(name, value);
			if (ret == 1) {
				throw new BaseSystemException(ret,
						"Doesn't find the parameter name.");
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
		return value;
	}

	/**
	 * 获取环境变量的值。<br>
	 * 
	 * @param name
	 *            环境变量名称
	 * @param encoding
	 *            编码如：GBK
	 * @return 环境变量的值
	 * @throws BaseSystemException
	 */
	@Deprecated
	public String getEnv(String name, String encoding)
			throws BaseSystemException {
		String valueText = "";
		// The value buffer holds 120 bytes (128 - 8); whatever the native side writes is decoded
		// and trimmed, so trailing zero bytes disappear.
		byte[] value = new byte[128 - 8];
		if (name == null || name.isEmpty()) {
			throw new BaseSystemException((byte) 98);
		}

		// Names are zero-terminated and encoded with the given charset, or with the platform
		// default when the encoding is null or empty. An unknown charset gives code 97.
		final String terminatedName = name + '\0';
		byte[] nameByte;
		if (encoding != null && !encoding.isEmpty()) {
			try {
				nameByte = terminatedName.getBytes(encoding);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				throw new BaseSystemException(
						(byte) 97);
			}
		} else {
			nameByte = terminatedName.getBytes();
		}
		// Native result 1 means the name was not found and is thrown from getEnvEx; other results
		// leave the value buffer as written.
		if(PaxUtil.isMultiLockSupport()) {
			getEnvEx(nameByte,value);
		} else {
			synchronized (mRpcClient.mLock) {			
				getEnvEx(nameByte,value);
			}
		}


		if (encoding != null && !encoding.isEmpty()) {
			try {
				// The same encoding is used to decode the value, so a name and its value share one
				// charset.
				valueText = new String(value, encoding).trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new BaseSystemException(
						(byte) 97);
			}
		} else {
			valueText = new String(value).trim();
		}

		return valueText;
	}


	private void putEnvEx(byte[] name, byte[] value) throws BaseSystemException {
		byte ret = 0;
		try {
			ret = OsPaxApi.PutEnv(name, value);

		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
		// Result 1 means an invalid parameter and 2 means no space; other values are treated as
		// success.
		if (ret == 1) {
			throw new BaseSystemException(ret, "Invalid parameter");
		} else if (ret == 2) {
			throw new BaseSystemException(ret, "Not enough space");
		}
	}	
	/**
	 * 设置环境变量的值。<br>
	 * 
	 * @param name
	 *            欲设置的环境变量名称
	 * @param value
	 *            欲设置的环境变量值
	 * @param encoding
	 *            增：打印提供服务商和打印联数赋值的需求(打印用)例如：GBK
	 * @throws BaseSystemException
	 */
	
	@Deprecated
	public void putEnv(String name, String value, String encoding)
			throws BaseSystemException {
		if (name == null || name.isEmpty()) {
			throw new BaseSystemException((byte) 98);
		}

		final String terminatedName = name + '\0';
		byte[] nameByte;
		if (encoding != null && !encoding.isEmpty()) {
			try {
				nameByte = terminatedName.getBytes(encoding);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				throw new BaseSystemException(
						(byte) 97);
			}
		} else {
			nameByte = terminatedName.getBytes();
		}

		// A null value is only rejected after the name has been encoded, so a bad encoding with a
		// null value reports 97, not 98.
		if (value == null) {
			throw new BaseSystemException((byte) 98);
		}

		// The value is zero-terminated and encoded exactly like the name.
		final String terminatedValue = value + '\0';
		byte[] valueByte;
		if (encoding != null && !encoding.isEmpty()) {
			try {
				valueByte = terminatedValue.getBytes(encoding);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				throw new BaseSystemException(
						(byte) 97);
			}
		} else {
			valueByte = terminatedValue.getBytes();
		}

		if(PaxUtil.isMultiLockSupport()) {
			putEnvEx(nameByte,valueByte);
		} else {

			synchronized (mRpcClient.mLock) {
				putEnvEx(nameByte,valueByte);
			}
		}
		
	}

	/**
	 * 当用字库API无法满足要求时，可用此函数直接读取字库的内容。<br>
	 * 
	 * @param offset
	 *            要读取的内容在字库中的偏移量，在没有字库情况下要加0x40000<br>
	 * @param len
	 *            读取的长度<br>
	 * @return 读取的内容<br>
	 * @throws BaseSystemException
	 */
	public byte[] readFontLib(int offset, int len) throws BaseSystemException {
		synchronized (mRpcClient.mLock) {
			byte[] buf = null;
			int ret = 0;
			
			// A non-positive length is rejected with code 99 inside the lock, before any buffer is
			// allocated.
			if (len <= 0) {
				throw new BaseSystemException((byte) 99);
			}
			buf = new byte[len];
			try {
				ret = OsPaxApi.ReadFontLib(offset, buf, len);
				// Any non-zero native result aborts the read, and the partially filled buffer is
				// discarded.
				if (ret != 0) {
					throw new BaseSystemException((byte)ret,
							"Read aborted");
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			}
			return buf;
		}
	}
	/**
	 * Walks the directory tree depth-first and collects bare file names, not paths, ending in .ttf
	 * or .ttc. Files with the same name in different subfolders appear more than once.
	 */
	private static List<String> getFileList(String strPath) {
		List<String> fontNames = new ArrayList<String>();
		File dir = new File(strPath);
		File[] fileList = dir.listFiles();
		// listFiles returns null for a missing or unreadable directory, which yields an empty list
		// instead of an error.
		if (fileList != null) {
			int size =fileList.length;
			for (int i = 0; i < size; i++) {
				String fileName = fileList[i].getName();
				if (fileList[i].isDirectory()) {
					String filePath = fileList[i].getAbsolutePath();
					fontNames.addAll(getFileList(filePath));
				} else {
					if (fileName.endsWith(".ttf") || fileName.endsWith(".ttc")) {
						fontNames.add(fileName);
					}
				}
			}
		}
		return fontNames;
	}
	
	private ST_FONT[] enumFontEx(int maxFonts) throws BaseSystemException {
		ST_FONT[] tempStFont = null;
		try {
			// Each font record takes 20 bytes, so maxFonts 5 gives a 100-byte buffer; the native
			// result is the number of records filled.
			byte[] fontout = new byte[20 * maxFonts];
			int result = 0;
			result = OsPaxApi.EnumFont(fontout, maxFonts);
			if (result < 0) {
				throw new BaseSystemException((byte)result,"EnumFont Ret is:" + result);
			} else if (result == 0) {
				return null;
			} else {
				byte[] serialFont = new byte[20];
				tempStFont = new ST_FONT[result];
				List<ST_FONT> list = new ArrayList<ST_FONT>();
				for (int i = 0; i < result; i++) {
					tempStFont[i] = new ST_FONT(); 
					
				}
				for (int i = 0; i < result; i++) {
					// Record i is copied from offset i*20 into the shared 20-byte scratch array
					// and then decoded into its ST_FONT.
					System.arraycopy(fontout, i * 20, serialFont, 0, 20);
					tempStFont[i].serialFromBuffer(serialFont);
					list.add(tempStFont[i]);
				}
				return list.toArray(new ST_FONT[0]);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			// When the IOException message marks the call as unsupported, fonts are taken from
			// files under /data/resource/font/ instead. Those entries carry only a name, and the
			// list is not capped by maxFonts.
			if (BaseException.isNoSupportMessage(e.getMessage())) {
				// Fall back to the font files found on the device
				List<ST_FONT> fileFonts = new ArrayList<ST_FONT>();
				List<String> fonts = getFileList("/data/resource/font/");
				for (String name : fonts){
					ST_FONT font = new ST_FONT();
					font.name=name;
					fileFonts.add(font);
				}
				// If no font files are found, control falls through to return null.
				if (fileFonts.size() > 0) {
					return fileFonts.toArray(new ST_FONT[0]);
				}
			} else {
				throw new BaseSystemException(e.getMessage());
			}
		} catch (UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
		// Only reached by the unsupported-call fallback when it found no font files.
		return null;
	}
	
	/**
	 * 查询字库内有哪些字体.<br>
	 * 
	 * @param maxFonts
	 *            字体最大数量<br>
	 * @return ST_FONT数组，出错时返回null<br>
	 * @throws BaseSystemException
	 */
	public ST_FONT[] enumFont(int maxFonts) throws BaseSystemException {
		// Non-positive counts are rejected with code -1 before any buffer is sized from them.
		if (maxFonts <= 0) {
			throw new BaseSystemException((byte)-1,"Invalid parameter");
		}
		if(PaxUtil.isMultiLockSupport()) {
			return enumFontEx(maxFonts);
		} else {

			synchronized (mRpcClient.mLock) {
				return enumFontEx(maxFonts);
			}
		}
		
	}
	
	private byte[] getMatrixDotEx(String str, byte encodingType, String charsetName) throws BaseSystemException {
		try {
			byte[] matrix = new byte[64];
			byte[] mask = new byte[2];
			OsPaxApi.s_GetMatrixDot(str.getBytes(charsetName), matrix,
					mask, encodingType);

			// The two mask bytes form a little-endian length of the dot data in the 64-byte
			// matrix. For example, mask {32, 0} gives 0*256 + 32 = 32 bytes returned.
			int size = Math.abs(mask[1]) * 256
					+ Math.abs(mask[0]);
			byte[] dots = new byte[size];
			System.arraycopy(matrix, 0, dots, 0, size);
			return dots;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
	}
	/**
	 * The API is used to get dot matrix.
	 * 
	 * @param str
	 *            数据
	 * @param encodingType
	 *            文字编码：0 台标编码(GBK)；1 Unicode编码
	 * @param charsetName
	 *            编码，0U 台标编码可填台标语言名称，如GBK,以“0”结尾。例如：Ezur 台标编码可填台标语言名称，如GBK
	 * @return 点阵信息
	 * @throws BaseSystemException
	 */
	public byte[] getMatrixDot(String str, byte encodingType, String charsetName) throws BaseSystemException {
		
		if(PaxUtil.isMultiLockSupport()) {
			return getMatrixDotEx(str,encodingType,charsetName);
		} else {

			synchronized (mRpcClient.mLock) {
				return getMatrixDotEx(str,encodingType,charsetName);
			}
		}
	}
	
	private void cashBoxPopupEx() throws BaseSystemException {
		try {
			OsPaxApi.CashBoxPopup();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		}
	}
	
	/**
	 * 钱箱弹出<br>
	 * 
	 * @throws BaseSystemException
	 */
	public void cashBoxPopup() throws BaseSystemException {
		
		
		// Tries PrintManager's cash drawer first; the native popup is only used when PrintManager
		// reports code 100.
		try {
			PrintManager printMgr = PrintManager.getInstance();
			
			int ret = printMgr.cashDrawerOpen();
			if(ret != 0){
				// This PrintException only supplies the message text for the code; it is not
				// thrown, so the catch below does not see it.
				PrintException printException = new PrintException((byte)ret);
				throw new BaseSystemException((byte)ret, printException.getMessage());
			}
		} catch (PrintException e1) {
			// Codes other than 100 are printed and reported as code 99. Code 100 falls back to the
			// native call, using the usual lock choice.
			if(e1.exceptionCode != 100){
				e1.printStackTrace();
				throw new BaseSystemException((byte) 99);
			}else{
				if(PaxUtil.isMultiLockSupport()) {
					cashBoxPopupEx();
				} else {
					synchronized (mRpcClient.mLock) {
						cashBoxPopupEx();
					}
				}
			}
		}
	
	}
	
	private int cashBoxStatusEx() throws BaseSystemException {
		try {
			return OsPaxApi.CashBoxStatus();
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}
	}
	
	/**
	 * 钱箱状态查询<br>
	 * @return 钱箱状态(0:普通 1:防拆状态 2 :抽屉打开状态)
	 * @throws BaseSystemException
	 */
	public int cashBoxStatus() throws BaseSystemException {
		
		int state;
		
		try {
			PrintManager printMgr = PrintManager.getInstance();
			
			// PrintManager's status is returned without a result check; only a PrintException
			// triggers the fallback below.
			state = printMgr.cashDrawerStatus();
		} catch (PrintException e1) {
			// Same split as in cashBoxPopup: code 100 queries the native status, and anything else
			// becomes code 99.
			if(e1.exceptionCode != 100){
				e1.printStackTrace();
				throw new BaseSystemException((byte) 99);
			}else{
				if(PaxUtil.isMultiLockSupport()) {
					state = cashBoxStatusEx();
				} else {
					synchronized (mRpcClient.mLock) {
						state = cashBoxStatusEx();
					}
				}
			}
		}
		return state;
	}
	
	/**
	 * 指示灯控制<br>
	 * 
	 * @param id
	 *            指示灯编号<br>
	 * D5830:LED_1 红色 LED_2 绿色<br>
	 * i9100:LED_F 前指示灯 LED_B 后指示灯
	 * @param status
	 *            1:亮 0:灭
	 * @throws BaseSystemException
	 */
	public void ledControl(byte id, byte status) throws BaseSystemException {
		synchronized (mRpcClient.mLock) {
			try {
				OsPaxApi.LedControl(id, status);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			} 
		}
	}

	/**
	 * 设备指示灯控制<br>
	 * 用于控制底座类设备的指示灯，如LT2000<br>
	 * D5830支持该API<br>
	 * 
	 * @param id
	 *            指示灯编号<br>
	 * D5830:(ushort) LED_1 (ushort) LED_2<br>
	 * i9100:0 前指示灯  1 后指示灯
	 * @param status
	 *            1:亮 0:灭
	 * @throws BaseSystemException
	 */
	public void devNotifyLight(byte id, byte status) throws BaseSystemException {
		synchronized (mRpcClient.mLock) {
			try {
				// Only a link failure is mapped here; this call is not wrapped for IOException
				// like its neighbours.
				OsPaxApi.DevNotifyLight(id, status);
			} catch (UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);

			}
		}
	}
	
	/**
	 * 获取设备信息<br>
	 * 
	 * @return DEVICE_INFO实例
	 */
	public DEVICE_INFO getDeviceInfo(){
		// Neither mLock nor a native call is involved; DevUtils supplies the result.
		return DevUtils.getDeviceInfo();
	}
	
	/**
	 * 获取底座类设备信息<br>
	 * 
	 * @return BASE_INFO实例
	 * @throws BaseSystemException
	 */
	public BASE_INFO getBaseInfo() throws BaseSystemException{
		BASE_INFO info = null;
		synchronized (mRpcClient.mLock) {
			try {
				info = OsPaxApi.getPaxBaseInfo();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			} 
		}
		return info;
	}
		
	/**
	 * 获取底座类设备状态<br>
	 * 
	 * @return 0:Base offline　1:Base online
	 * @throws BaseSystemException
	 */
	public int getBaseStatus() throws BaseSystemException{
		int state = 0;
		synchronized (mRpcClient.mLock) {
			try {
				state = OsPaxApi.getPaxBaseStatus();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				throw new BaseSystemException(e.getMessage());
			}  catch(UnsatisfiedLinkError e) {
				throw new BaseSystemException((byte) 100);
			} 
		}
		return state;
	}
	
	/**
	 * 验证锁<br>
	 * 
	 * @param timeoutMs 加锁超时时间
	 * @return 返回值：< 0 : 失败; = 0 : 当前已经加锁； > 0 : 成功
	 * @throws BaseSystemException
	 */
	public int checkApiLock(int timeoutMs) throws BaseSystemException {
		try {
			// No lock is taken here, and the native result is passed straight back.
			return OsPaxApi.CheckApiLock(timeoutMs);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new BaseSystemException(e.getMessage());
		}  catch(UnsatisfiedLinkError e) {
			throw new BaseSystemException((byte) 100);
		} 
	}

    @Override
	public void finalize() throws BaseSystemException {
			try {
				// Runs only while the client is still set, so a second call does nothing. Any
				// Throwable, including one from the client's finalize, is printed and rethrown as
				// code 99.
				if(mRpcClient!= null) {
					System.out.println("BaseSystemManager finalize()");
					RpcClient.synManagersStatus(this, false);
					mRpcClient.finalize();
					mRpcClient = null;
					// Clearing the singleton lets a later getInstance call construct and register
					// a new manager.
					uniqueInstance = null;
	                super.finalize();
				}
            } catch (Throwable e) {
                e.printStackTrace();
                throw new BaseSystemException((byte) 99);
            }
	}

	
}

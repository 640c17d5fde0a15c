/*
 * Singleton front for the scanner backends: getInstance picks CHScanner or ZMScanner from files
 * present on the device, and every later call is checked and then forwarded to that backend. The
 * static isInit flag enforces the order: init first, then decoding or codec changes, then unInit.
 */
package com.pax.api.scanner.lite;

import android.content.Context;
import android.util.Log;

import com.pax.api.scanner.ScanResult;

import java.io.File;

public class ScannerManagerLite implements IScannerManager {
	private final static String TAG = "ScannerManagerLite";
	private static final String AP_LIC = "/data/resource/public";
	private static final String AP_LIC0 = "/data/resource/license";

	private static ScannerManagerLite mInstance = null;
	private static IScannerManager scannerEx = null;
	private static boolean isInit = false;

	/**
	 * Once a backend has been chosen, this returns the existing instance. Otherwise it probes the
	 * device file first, for CHScanner, then the license file under AP_LIC0 and then the one under
	 * AP_LIC, each for ZMScanner. If none exists it returns null, and the next call probes again.
	 */
	public static IScannerManager getInstance() {
		if (null != scannerEx) {//单例模式，如果存在已经返回对象
			return mInstance;
		}

		File file0 = new File("/dev/sha204");
		if (file0.exists()) {
			scannerEx = new CHScanner();
		} else {
			File file1 = new File(AP_LIC0 + "/lic.data");//单例根据license文件探测适当 Scanner
			if (file1.exists()) {
				scannerEx = new ZMScanner(AP_LIC0);
			} else {
				File file = new File(AP_LIC + "/lic.data");
				if (file.exists()) {
					scannerEx = new ZMScanner(AP_LIC);
				}
			}
		}

		if (null == scannerEx) {
			return null;
		}

		mInstance = new ScannerManagerLite();
		return mInstance;
	}

	private ScannerManagerLite() {
	}

	// 仅仅允许init一次
	@Override
	public boolean init(Context cxt, int imgw, int imgh) {
		boolean ret = false;
		if (null == scannerEx) {
			Log.e(TAG, "ScannerManagerLite.getInstance() = null!");
			return ret;
		}

		// Only 1280x720 and 640x480 frames are accepted.
		if (!((imgw == 1280 && imgh == 720) || (imgw == 640 && imgh == 480))) {
			Log.e(TAG, "The param data is invalid!");
			return ret;
		}

		// A second init while isInit is set returns false without reaching the backend. unInit
		// clears the flag.
		if (!isInit) {
			isInit = true;
			ret = scannerEx.init(cxt, imgw, imgh);
		}

		return ret;
	}

	@Override
	public void unInit() {
		if (null == scannerEx) {
			Log.e(TAG, "ScannerManagerLite.getInstance() = null!");
			return;
		}

		if (!isInit) {
			Log.e(TAG, "init() has not be called!");
			return;
		}

		scannerEx.unInit();
		isInit = false;
	}

	@Override
	public ScanResult startDecode(byte[] imgDatas) {
		ScanResult ret = null;

		if (null == scannerEx) {
			Log.e(TAG, "ScannerManagerLite.getInstance() = null!");
			return ret;
		}

		if (!isInit) {
			Log.e(TAG, "init() has not be called!");
			return ret;
		}

		if (null == imgDatas) {
			Log.e(TAG, "The param data can't be null!");
			return ret;
		}

		return scannerEx.startDecode(imgDatas);
	}

	@Override
	public void enableCodec(int codec) {
		if (null == scannerEx) {
			Log.e(TAG, "ScannerManagerLite.getInstance() = null!");
			return;
		}

		if (!isInit) {
			Log.e(TAG, "init() has not be called!");
			return;
		}

		// Backends index their codec tables by this number, for example ZMScanner reads
		// codecNames[codec - 1], so values outside 1 to 24 are stopped here.
		if (codec <= 0 || codec > 24) {
			Log.e(TAG, "The param codec should be 1~24!");
			return;
		}

		scannerEx.enableCodec(codec);
	}

	@Override
	public void disableCodec(int codec) {
		if (null == scannerEx) {
			Log.e(TAG, "ScannerManagerLite.getInstance() = null!");
			return;
		}

		if (!isInit) {
			Log.e(TAG, "init() has not be called!");
			return;
		}

		if (codec <= 0 || codec > 24) {
			Log.e(TAG, "The param codec should be 1~24!");
			return;
		}

		scannerEx.disableCodec(codec);
	}
}

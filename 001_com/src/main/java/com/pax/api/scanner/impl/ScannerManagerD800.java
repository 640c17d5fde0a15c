package com.pax.api.scanner.impl;

import android.content.Context;
import android.util.Log;

import com.pax.api.scanner.BarcodeParam;
import com.pax.api.scanner.ScanResult;
import com.pax.api.scanner.ScannerListener;
import com.pax.api.scanner.hw.ScannerHwException;
import com.pax.api.scanner.hw.ScannerManagerHw;

import java.util.HashMap;

/**
 * D800 variant of ScannerManagerA920: the same calls, served by the terminal's hardware scanner
 * (ScannerManagerHw) instead of a scan activity. scanStart reads on a worker thread: one code, or
 * as many as set with setBatchScanMode (0: until stopped or timed out), then scanOnComplete; after
 * scanStop the listener gets scanOnCancel instead.
 */
public class ScannerManagerD800 {
	private static final String TAG = "PAX_ScannerManagerD800";
	private static final int READ_SLICE_MS = 500;
	private static final int DEFAULT_TIMEOUT_MS = 10 * 1000;

	private static ScannerManagerD800 instance = null;
	private Context ctx = null;
	private volatile boolean isScanerOpened = false;
	private volatile boolean isScannerStarted = false;
	private int scanBatchItems = -1;
	private HashMap<String, Object> params = new HashMap<String, Object>();

	private ScannerManagerD800() {
	}

	public static ScannerManagerD800 getInstance(Context ctx) {
		if (instance == null) {
			instance = new ScannerManagerD800();
		}
		instance.setCtx(ctx);
		return instance;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * @return true, false if already opened or the scanner could not be opened.
	 */
	public boolean scanOpen() {
		if (isScanerOpened) {
			return false;
		}
		try {
			ScannerManagerHw.getInstance().scanOpen();
		} catch (ScannerHwException e) {
			Log.e(TAG, "scanOpen: " + e.getMessage());
			return false;
		}
		scanBatchItems = -1;
		isScanerOpened = true;
		return true;
	}

	public void scanClose() {
		if (isScannerStarted) {
			scanStop();
		}
		scanBatchItems = -1;
		if (!isScanerOpened) {
			return;
		}
		isScanerOpened = false;
		try {
			ScannerManagerHw.getInstance().scanClose();
		} catch (ScannerHwException e) {
			Log.e(TAG, "scanClose: " + e.getMessage());
		}
	}

	public boolean setBatchScanMode(int maxScanBatchItems) {
		if (!isScanerOpened || maxScanBatchItems < 0) {
			return false;
		}
		scanBatchItems = maxScanBatchItems;
		return true;
	}

	public boolean scanStart(final ScannerListener callback) {
		if (!isScanerOpened || isScannerStarted) {
			return false;
		}
		isScannerStarted = true;
		final int items = scanBatchItems < 0 ? 1 : scanBatchItems;
		final long end = System.currentTimeMillis() + DEFAULT_TIMEOUT_MS;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int reads = 0;
				while (isScannerStarted && (items == 0 || reads < items)
						&& System.currentTimeMillis() < end) {
					try {
						ScanResult result = ScannerManagerHw.getInstance().scanRead(READ_SLICE_MS);
						if (result != null) {
							reads++;
							if (callback != null) {
								callback.scanOnRead(result);
							}
						}
					} catch (ScannerHwException e) {
						// a read slice that timed out: keep reading until the deadline
						if (e.exceptionCode != ScannerHwException.OUT_OF_TIME) {
							Log.e(TAG, "scanRead: " + e.getMessage());
							break;
						}
					}
				}
				boolean cancelled = !isScannerStarted;
				isScannerStarted = false;
				if (callback != null) {
					if (cancelled) {
						callback.scanOnCancel();
					} else {
						callback.scanOnComplete();
					}
				}
			}
		}, "ScannerD800").start();
		return true;
	}

	public void scanStop() {
		scanBatchItems = -1;
		isScannerStarted = false;
	}

	public BarcodeParam getBarcodeParam() {
		BarcodeParam param = new BarcodeParam();
		param.paramMap = new HashMap<String, Object>(params);
		return param;
	}

	public boolean setBarcodeParam(BarcodeParam param) {
		if (!isScanerOpened || param == null || param.paramMap == null) {
			return false;
		}
		params.putAll(param.paramMap);
		return true;
	}
}

/*
 * Drives barcode scanning on non-D800 devices by launching an external capture activity and
 * listening for its broadcasts, through a singleton that holds the Context. The calls must come in
 * order: scanOpen registers a receiver for "com.pax.barcode.receiver"; scanStart sends the stored
 * batch, period, camera and timeout settings as intent extras; reads and lifecycle events then
 * arrive at the receiver and are passed to the listener. scanStop broadcasts a cancel, and
 * scanClose stops scanning and unregisters the receiver.
 */
package com.pax.api.scanner.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.provider.Settings;
import android.util.Log;

import com.pax.api.scanner.BarcodeParam;
import com.pax.api.scanner.ScanResult;
import com.pax.api.scanner.ScannerListener;
import com.pax.api.scanner.ScannerManager;

import java.io.File;
import java.util.HashMap;

public class ScannerManagerA920 {
	private static final String TAG = "PAX_ScannerManager";
	private static final String BARCODE_LASER_ACTION = "com.pax.moto.scanner.CaptureActivity";
	private static final String BARCODE_CCD_ACTION = "com.pax.zxing.client.android.CaptureActivity";
	private static final String BARCODE_CORTEX_ACTION = "com.pax.codecorp.CortexScan";
	private static final String BARCODE_SANIT_ACTION = "com.pax.scanner.SanIt";
	private static final String BARCODE_SCANS_ACTION = "com.pax.scanner.Scans";
	private static final String BARCODE_RECEIVER = "com.pax.barcode.receiver"; 
	private static final int CAMERA_BACK = 0;
	private static final int CAMERA_FRONT = 1;
	
	private static ScannerManagerA920 instance = null;	
	private BroadcastReceiver barcodeRec = null;
	private boolean isScanerOpened = false;
	/**
	 * Set by scanStart and cleared only by scanStop, so a "destory" broadcast alone does not allow
	 * another scanStart.
	 */
	private boolean isScannerStarted = false;
	private boolean isScanAppDestroyed = true;
	private ScanResult scanResult = null;
	private Context ctx = null;
	/**
	 * -1 is the value sent when no batch mode is set; it is reset by scanOpen, scanClose and
	 * scanStop.
	 */
	private int scanBatchItems = -1;
	private int scanContinuePeriod = 0;
	private ScannerListener callback = null;
	/**
	 * Becomes true when the scan app broadcasts "resume"; scanStop waits for it.
	 */
	private boolean startCompleted = false;
	private boolean useFrontCcd = false;
	private int timeOut = 0;
	
	/**
	 * Null means the scan app is auto-detected on each start; set by setScannerType and cleared by
	 * scanClose.
	 */
	private String mAction = null;
	/**
	 * The receiver is registered on the old context, so a different context first closes the
	 * scanner to unregister it there; the caller must call scanOpen again.
	 */
	public void setCtx(Context ctx) {
		if (this.ctx != null && this.ctx != ctx)
		{
			//close scan receiver when Ctx changed
			if (isScanerOpened)
			{
				scanClose();
			}
		}
		this.ctx = ctx;
	}

	/**
	 * Order of choice: an explicit type, then a Cortex license, the SanIt device node, a Scans
	 * license, and finally the ZXing CCD app.
	 */
	private String getBarcodeAction() {
		String action = mAction;
		if (action == null) {
			action = BARCODE_CCD_ACTION;

			// check BARCODE_CORTEX_ACTION first
			if (isCodeLicExists())
				action = BARCODE_CORTEX_ACTION;
			else if (isSanItExists())
				action = BARCODE_SANIT_ACTION;
			else if (isScansExists())
				action = BARCODE_SCANS_ACTION;
		}
		return action;
	}

	/**
	 * Matches a file whose name is the lowercased ANDROID_ID plus "_" and ends in ".lic". For
	 * example, id "AB12" matches "ab12_x.lic". An unlistable directory gives null, which means
	 * false.
	 */
	private boolean isCodeLicExists() {
		boolean exists = false;
		String uid = android.provider.Settings.Secure.getString(
				ctx.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		File path = new File("/data/resource/public");
		String files[] = path.list();
		if (files == null)
			return exists;

		for (String name : files) {
			if (name.startsWith(uid.toLowerCase() + "_")
					&& name.endsWith(".lic")) {
				exists = true;
				break;
			}
		}
		return exists;
	}
	
	private boolean isSanItExists() {
		return new File("/dev/sha204").exists();
	}
	
	private boolean isScansExists() {
		boolean exists = false;

		File path = new File("/data/resource/public");
		String files[] = path.list();
		if (files == null)
			return exists;

		for (String name : files) {
			if (name.equalsIgnoreCase("lic.data")) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * Missing extras leave format or content null.
	 */
	private ScanResult getScanResult(Intent data) {
		ScanResult result = new ScanResult();
		result.setFormat(data.getStringExtra("format"));
		result.setContent(data.getStringExtra("content"));
		return result;
	}
	
	public static ScannerManagerA920 getInstance(Context ctx)
	{
		if(instance == null)
		{
			instance = new ScannerManagerA920();
		}
		// Every call rebinds the context, which may close an open scanner.
		instance.setCtx(ctx);
		return instance;
	}
	
	public boolean scanOpen()
	{
		// The last result is cleared even when the call then returns false because the scanner is
		// already open.
		scanResult = null;
		if (isScanerOpened)
		{
			return false;
		}		
		scanBatchItems = -1;
		isScanerOpened = true;

		barcodeRec = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = null;
                
				// An intent with no "action" extra is treated as a scan result; otherwise the
				// extra names a lifecycle event.
				if (intent != null) {
					action = intent.getStringExtra("action");
					if (action != null) {

						if(action.equals("setPrefs")){
							// preference updates need no handling here
						}else{
							// Compared literally, so it must match the sender's string exactly.
							if (action.equals("destory")){
								isScanAppDestroyed = true;
								if (callback != null) {
									callback.scanOnComplete();								
								} 
							} else if (action.equals("resume")) {
								isScanAppDestroyed = false;
								startCompleted = true;
							} else if (action.equals("cancel")) {
								if (callback != null ) {
									callback.scanOnCancel();
								} 
							}
						}
					} else{
						scanResult = getScanResult(intent);
						if (callback != null) {
							callback.scanOnRead(scanResult);
						}
					}
				}
			}

		};

		registerBarcodeReceiver(barcodeRec);
		return true;
	}

	public void scanClose()
	{
		// Runs before the open check, so the settings below are reset even if the scanner was
		// never opened.
		if (isScannerStarted)
		{
			scanStop();
		}
		mAction = null;
		scanBatchItems = -1;
		
		if (isScanerOpened)
		{
			isScanerOpened = false;
		} else
		{
			return;
		}
		
		if (ctx != null && barcodeRec != null) {
			// Unregister failures are logged and ignored, and the receiver reference is still
			// dropped.
			try{
				ctx.unregisterReceiver(barcodeRec);
			}catch(Exception e){
				e.printStackTrace();
			}
			barcodeRec = null;
		}
	}
	
	public boolean setBatchScanMode(int maxScanBatchItems)
	{
		boolean result = false;
		// Zero is accepted; only negatives and a closed scanner are rejected.
		if (!isScanerOpened || maxScanBatchItems < 0)
		{
			result = false;
		} else
		{
			scanBatchItems = maxScanBatchItems;
			result = true;
		}
		
		return result;
	}
	
	public void setContinuousScanPeriod(int period)
	{
		if (period > 0)
			scanContinuePeriod = period;
	}
	
	public boolean scanStart(ScannerListener callback)
	{
		if (!isScanerOpened || isScannerStarted) {
			return false;
		}
		
		// With a single camera the front-camera choice is overwritten and stays false afterwards.
		if(Camera.getNumberOfCameras() == 1)
			useFrontCcd = false;
		startCompleted = false;
		isScannerStarted = true;
		this.callback = callback;
		Intent intent = new Intent();
		intent.putExtra("MaxScanBatchItems", scanBatchItems);
		intent.putExtra("scanContinuePeriod", scanContinuePeriod);
		intent.putExtra("cameraId", useFrontCcd ? CAMERA_FRONT : CAMERA_BACK);
		intent.putExtra("timeOut", timeOut);

		intent.setAction(getBarcodeAction());
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);

		ctx.startActivity(intent);
		
		return true;
	}
	
	private void registerBarcodeReceiver(BroadcastReceiver receiver) {
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction(BARCODE_RECEIVER);
		ctx.registerReceiver(receiver, myFilter);
	}
	
	public void scanStop()
	{
		scanBatchItems = -1;
		if (isScannerStarted)
		{
			// If "resume" hasn't arrived yet, the calling thread blocks for one second so the
			// cancel is not sent before the scan app is ready.
			if (!startCompleted)
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			// The cancel goes to a different action than the one the receiver listens on.
			Intent barcodeIntent = new Intent("com.pax.barcode.Action");
			barcodeIntent.putExtra("action", "cancel");
			ctx.sendBroadcast(barcodeIntent);
			isScannerStarted = false;
		}
	}
	
	/**
	 * Only the front-camera flag is reported.
	 */
	public BarcodeParam getBarcodeParam() {
		BarcodeParam param = new BarcodeParam();
		param.paramMap = new HashMap<String, Object>();
		param.paramMap.put("preferences_use_front_ccd", useFrontCcd);
		return param;
	}

	public boolean setBarcodeParam(BarcodeParam param) {
		boolean result = false;
		if (!isScanerOpened || param == null || param.paramMap == null){
			result = false;
		} else {
			// Returns true only when this key is present; other keys are ignored, and its value
			// must be a Boolean for the cast to succeed.
			if(param.paramMap.containsKey("preferences_use_front_ccd")){
				useFrontCcd = (Boolean)param.paramMap.get("preferences_use_front_ccd");
				result = true;
			}	
		}
		return result;
	}
	
	public void setTimeOut(int timeOut) {
		if (timeOut > 0)
			this.timeOut = timeOut;
	}
	
	public void setUseFrontCcd(boolean use) {
		useFrontCcd = use;
	}
	
	/**
	 * An unavailable type returns false and keeps the current action. An unknown value, such as 9,
	 * returns true and changes nothing.
	 */
	public boolean setScannerType(int scannerType) {
		boolean result = false;
		switch (scannerType) {
		case ScannerManager.SCANNER_TYPE_ZXING:
			mAction = BARCODE_CCD_ACTION;
			result = true;
			break;
		case ScannerManager.SCANNER_TYPE_CORTEX:
			if (!isCodeLicExists() ) {
				Log.e(TAG, "Scanner type CORTEX cannot be used!");
				return result;
			} else {
				mAction = BARCODE_CORTEX_ACTION;
				result = true;
				break;
			}
		case ScannerManager.SCANNER_TYPE_SANIT:
			if (!isSanItExists() ) {
				Log.e(TAG, "Scanner type SANIT cannot be used!");
				return result;
			} else {
				mAction = BARCODE_SANIT_ACTION;
				result = true;
				break;
			}
		case ScannerManager.SCANNER_TYPE_SCANS:
			if (!isScansExists() ) {
				Log.e(TAG, "Scanner type SCANS cannot be used!");
				return result;
			} else {
				mAction = BARCODE_SCANS_ACTION;
				result = true;
				break;
			}
		default:
			// unknown types leave the current action unchanged
			result = true;
			break;
		}
		return result;
	}
}

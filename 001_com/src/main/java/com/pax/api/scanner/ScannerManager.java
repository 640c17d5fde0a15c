package com.pax.api.scanner;

import android.content.Context;

import com.pax.api.scanner.impl.ScannerManagerA920;
import com.pax.api.scanner.impl.ScannerManagerD800;

import pax.util.PaxUtil;

/**
 * Provide methods to use the scanner module.
 */
public class ScannerManager {

	public static final int SCANNER_TYPE_ZXING = 0;
	public static final int SCANNER_TYPE_CORTEX = 1;
	public static final int SCANNER_TYPE_SANIT = 2;
	public static final int SCANNER_TYPE_SCANS = 3;

	private ScannerManager() {// ensure not be instantiate from outside
	}

	static ScannerManager instance = null;
	static ScannerManagerA920 instanceA920 = null;
	static ScannerManagerD800 instanceD800 = null;

	/**
	 * Get ScannerManager instance
	 * @param ctx ScannerManager instance will keep the Context. The context is used to register the scan receiver and to start the ScanActivity.
	 * @return ScannerManager instance.
	 */
	public static ScannerManager getInstance(Context ctx) {

		if (instance == null) {
			if (PaxUtil.isD800()) {
				instanceD800 = ScannerManagerD800.getInstance(ctx);
			} else {
				instanceA920 = ScannerManagerA920.getInstance(ctx);
			}
			instance = new ScannerManager();
		}

		if (instanceA920 != null) {
			instanceA920.setCtx(ctx);
		} else if (instanceD800 != null) {
			instanceD800.setCtx(ctx);
		}
		return instance;
	}

	/**
	 * Open scanner.
	 * <p>
	 * This action will register broadcast receiver for the
	 * {@link ScannerManagerA920} instance. It should be invoked before
	 * {@link #scanStart(ScannerListener)}
	 * 
	 * @return true, false if already opened.
	 */
	public boolean scanOpen() {
		if (PaxUtil.isD800()) {
			return instanceD800.scanOpen();
		} else {
			return instanceA920.scanOpen();
		}
	}

	/**
	 * Close scanner.
	 * <p>
	 * This action will unregister broadcast receiver for the
	 * {@link ScannerManagerA920}. It should be invoked after
	 * {@link #scanStart(ScannerListener)}
	 */
	public void scanClose() {
		if (PaxUtil.isD800()) {
			instanceD800.scanClose();
		} else {
			instanceA920.scanClose();
		}
	}

	/**
	 * Set Batch scan mode
	 * 
	 * @param maxScanBatchItems
	 *            Maximum number of scans, must not be negative.
	 * @return true if success, false if scanner not opened or the value is negative.
	 */
	public boolean setBatchScanMode(int maxScanBatchItems) {
		if (PaxUtil.isD800()) {
			return instanceD800.setBatchScanMode(maxScanBatchItems);
		} else {
			return instanceA920.setBatchScanMode(maxScanBatchItems);
		}
	}
	
	/**
	 * Set the duration of continuous scan.
	 * 
	 * @param period
	 * 			The period of continuous scan. Values not greater than 0 are ignored.
	 * <p> 
	 * <b>Has no effect on D800.</b>
	 *            
	 */
	public void setContinuousScanPeriod(int period) {
		if (!PaxUtil.isD800()) {
			instanceA920.setContinuousScanPeriod(period);
		}
	}
	
	/**
	 * Set the timeout of scan operation.
	 * @param timeOut
	 *            the timeout passed to the scan activity. Values not greater than 0 are ignored.
	 * @see #setContinuousScanPeriod(int) setContinuousScanPeriod
	 * @see #setBatchScanMode(int) setBatchScanMode
	 */
	public void setTimeOut(int timeOut){
		if(!PaxUtil.isD800()){
			instanceA920.setTimeOut(timeOut);
		}
	}
	
	/**
	 * Set scanner perspective 
	 * <p>
	 * Chooses the camera used as the scanner input.
	 * @param use
	 *            true to use the front camera, false to use the back camera.
	 * @see #setBarcodeParam(BarcodeParam) setParams
	 * @see #getBarcodeParam() getParams
	 */
	public void setUseFrontCcd(boolean use){
		if(!PaxUtil.isD800()){
			instanceA920.setUseFrontCcd(use);
		}
	}
	
	
	/**
	 * Set current scanner application
	 * <p>
	 * If there are multiple scanner applications in the system, this scanner application will be specified.
	 * @param scannerType Scanner type
	 * @return false if the scanner type is not supported in the
	 *         current system or on D800.
	 */
	public boolean setScannerType(int scannerType) {

		if (PaxUtil.isD800()) {
			return false;
		} else {
			return instanceA920.setScannerType(scannerType);
		}
	}
	
	/**
	 * Start scanning.
	 * <p>
	 * This action will start ScanActivity, and set a work for callback listener to handle scan events
	 * The {@link #scanOpen()} has to be performed before this method.
	 * 
	 * @param callback
	 *            ScannerListener object instance.
	 * @return true if scan service has been started, false if already in
	 *         scanning, not opened or an error occurred.
	 */
	public boolean scanStart(ScannerListener callback) {
		boolean result = false;
		try {

			if (PaxUtil.isD800()) {
				result = instanceD800.scanStart(callback);
			} else {
				result = instanceA920.scanStart(callback);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Stop scanning.
	 */
	public void scanStop() {

		if (PaxUtil.isD800()) {
			instanceD800.scanStop();
		} else {
			instanceA920.scanStop();
		}
	}

	/**
	 * Get parameters of decoding.
	 * 
	 * @return Params of decoding, see {@link BarcodeParam}
	 */
	public BarcodeParam getBarcodeParam() {

		if (PaxUtil.isD800()) {
			return instanceD800.getBarcodeParam();
		} else {
			return instanceA920.getBarcodeParam();
		}

	}

	/**
	 * Set parameters for decoding.
	 * 
	 * @param param
	 *            Parameters for decoding.
	 * @return true if operation successes.
	 */
	public boolean setBarcodeParam(BarcodeParam param) {

		if (PaxUtil.isD800()) {
			return instanceD800.setBarcodeParam(param);
		} else {
			return instanceA920.setBarcodeParam(param);
		}
	}

}

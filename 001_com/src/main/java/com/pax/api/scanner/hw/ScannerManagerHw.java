package com.pax.api.scanner.hw;

import android.util.Log;

import com.pax.api.scanner.ScanResult;

import java.io.IOException;

import pax.util.OsPaxApi;

/**
 * ScannerManagerHw
 */
public class ScannerManagerHw {

	private static final String TAG = "ScannerManagerHw";

	private static ScannerManagerHw mInstance = null;

	/**
	 * Constructor
	 */
	private ScannerManagerHw() {
	}

	/**
	 * get Instance of ScannerManagerHw
	 *
	 * @return the Instance of ScannerManagerHw
	 */
	public static ScannerManagerHw getInstance() {
		if (mInstance == null) {

			mInstance = new ScannerManagerHw();
		}
		return mInstance;
	}

	/**
	 * Opens the scanner device.
	 *
	 * @throws ScannerHwException Exception occurs when open scanner error.
	 *
	 */
	public void scanOpen() throws ScannerHwException {

		try {
			byte err = (byte) OsPaxApi.ScanOpenHW();
			if (err != 0) {
				throw new ScannerHwException(err);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new ScannerHwException(e.getMessage());
		} catch (UnsatisfiedLinkError error) {
			throw new ScannerHwException(ScannerHwException.NO_SUPPORT_ERROR);
		}
	}

	/**
	 * Closes the scanner device.
	 *
	 * @throws ScannerHwException Exception occurs when close scanner error.
	 *
	 */
	public void scanClose() throws ScannerHwException {
		try {
			byte err = (byte) OsPaxApi.ScanCloseHW();
			if (err != 0) {
				throw new ScannerHwException(err);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new ScannerHwException(e.getMessage());
		} catch (UnsatisfiedLinkError error) {
			throw new ScannerHwException(ScannerHwException.NO_SUPPORT_ERROR);
		}
	}

	/**
	 * Reads bar code.
	 *
	 * @param timeout
	 *            the time to wait for the scanner to read, from 0 to 120000.
	 * @throws ScannerHwException
	 *             Exception occurs when read scanner error.
	 * @return The ScanResult object instance or null if the read result is
	 *         not recognized.
	 *
	 */
	public ScanResult scanRead(int timeout) throws ScannerHwException {
		int readResult = 0;
		byte[] bytCode = new byte[1024 * 8];
		byte[] bytZoneId = new byte[128];
		ScanResult scanResult = null;

		if (timeout < 0 || timeout > 120 * 1000) {
			throw new ScannerHwException(ScannerHwException.ERR_INVALID_ARGUMENT);
		}
		try {
			readResult = OsPaxApi.ScanReadHW(bytCode, bytZoneId, timeout );

			if (readResult == 0) {
				throw new ScannerHwException(ScannerHwException.OUT_OF_TIME);

			} else if (readResult == -1) {
				throw new ScannerHwException(ScannerHwException.SEND_SIGNAL_ERROR);
			} else if (readResult == -2) {
				throw new ScannerHwException(ScannerHwException.COMMUNICATION_ERROR);

			} else if (readResult == -3) {
				throw new ScannerHwException(ScannerHwException.OUT_OF_TIME);

			} else if (readResult > 0) {
				scanResult = new ScanResult();
				scanResult.setContent(new String(bytCode).trim());
				scanResult.setFormat(new String(bytZoneId).trim());
				return scanResult;
			}

		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new ScannerHwException(e.getMessage());
		} catch (UnsatisfiedLinkError error) {
			throw new ScannerHwException(ScannerHwException.NO_SUPPORT_ERROR);
		}
		return null;
	}

}

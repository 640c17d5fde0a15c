/*
 * Adapts a DecodeEngine to IScannerManager by codec name. init starts the engine with the license
 * directory given at construction, switches every codec name off and then the defaultCodes names
 * on. startDecode turns each frame's result into a ScanResult.
 */
package com.pax.api.scanner.lite;

import android.content.Context;
import android.util.Log;

import com.imagealgorithmlab.barcode.DecodeEngine;
import com.imagealgorithmlab.barcode.SymbologyData;
import com.imagealgorithmlab.barcode.SymbologySettingItem;
import com.pax.api.scanner.ScanResult;

import java.io.UnsupportedEncodingException;

import pax.util.CharsetUtils;

class ZMScanner implements IScannerManager {
	private static String TAG = "ZMScanner";
	private int imgWidth = 1280;
	private int imgHeight = 720;
	private String mPath;

	public ZMScanner() {
	}

	public ZMScanner(String licPath) {
		mPath = licPath;
	}

	/**
	 * Position matters: codec number n selects entry n - 1, so 1 is "UPC" and 24 is "Postal".
	 */
	String[] codecNames = {"UPC", "C39", "C128", "I25", "C93", "GS1 DATABAR",
			"MSI", "CODEBLOCK F", "PDF417", "MICROPDF", "MAXICODE", "QR CODE", "DATA MATRIX",
			"AZTEC", "HAXIN", "MATRIX 25", "TRIOPTIC", "STRAIGHT 25", "TELEPEN",
			"C11", "NEC25", "CodaBar", "HK25", "Postal"};

	String[] defaultCodes = {"UPC", "C39", "C128", "I25", "C93", "GS1 DATABAR", "PDF417", "MICROPDF", "QR CODE", "DATA MATRIX", "CodaBar"};
	private SymbologySettingItem[] items = null;

	void initCodec() {
		for (int i = 0; i < defaultCodes.length; i++) {
			DecodeEngine.setCodeTypeOn(defaultCodes[i]);
		}
		items = DecodeEngine.GetCodeTypeList();
	}

	@Override
	public boolean init(Context cxt, int imgw, int imgh) {
		// Without a license path, as with the no-argument constructor, init returns false before
		// it touches the engine.
		if (null == mPath || mPath.equals(""))
			return false;

		DecodeEngine.init(cxt, "11111111111111111111111111111111", mPath);
		this.imgWidth = imgw;
		this.imgHeight = imgh;

		// 先关闭全部码制，再打开默认码制
		for (int i = 1; i <= 24; i++) {
			disableCodec(i);
		}

		initCodec();
		return true;
	}

	@Override
	public void unInit() {
	}

	@Override
	public ScanResult startDecode(byte[] data) {
		ScanResult ret = null;
		SymbologyData barcode = DecodeEngine.startDecode(data, imgWidth, imgHeight);

		// A null engine result gives a null ScanResult. Empty decoded data gives the content
		// "Failed" but still reports the engine's name as the format.
		if (null != barcode) {
			new String(barcode.getBytes(), 0, barcode.getBytes().length);

			String content;
			if (barcode.getData().length() > 0) {
				// Same charset rule as CHScanner: the default charset first, then GBK when the
				// bytes are not UTF-8.
				content = new String(barcode.getBytes(), 0, barcode.getBytes().length);

				try {
					if (!CharsetUtils.isUTF8(barcode.getBytes())) {
						content = new String(barcode.getBytes(), "GBK");
					}
				} catch (UnsupportedEncodingException ex) {
					Log.e(TAG, ex.getMessage());
				}
			} else {
				content = "Failed";
			}

			ret = new ScanResult();
			ret.setContent(content);
			ret.setFormat(barcode.getName());
		}

		return ret;
	}

	@Override
	public void enableCodec(int codec) {
		// A number outside 1 to 24 throws ArrayIndexOutOfBoundsException. ScannerManagerLite
		// filters such numbers out before it calls this.
		DecodeEngine.setCodeTypeOn(codecNames[codec - 1]);
	}

	@Override
	public void disableCodec(int codec) {
		DecodeEngine.setCodeTypeOff(codecNames[codec - 1]);
	}
}

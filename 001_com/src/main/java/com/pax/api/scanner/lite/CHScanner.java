/*
 * Adapts a Decoder engine to the IScannerManager calls. init starts the engine with the frame size
 * and retries that start, switches all 24 public codec numbers off, and then turns a fixed default
 * set of decoder symbology ids back on. enableCodec and disableCodec translate a codec number into
 * one or more decoder ids and pass each one through changeDecoderSymbology, which toggles the
 * decoder and records the choice in the static symbolTypesList. startDecode runs the engine on one
 * frame and turns its bytes and code id into a ScanResult through codeTypeMap. init must run
 * before any other call, because every other path uses mDecoder.
 */
package com.pax.api.scanner.lite;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.pax.api.scanner.ScanResult;
import com.talrolia.decoder.DecodeResult;
import com.talrolia.decoder.Decoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pax.util.CharsetUtils;

class CHScanner implements IScannerManager {
	private static String TAG = "CHScanner";
	/**
	 * Maps the code id byte of a decode result to a display name. startDecode looks up
	 * decodeResult.codeId here, so an id missing from the table leaves the result's format null.
	 * Example: 0x73 gives "QR Code and Micro QR Code".
	 */
	public final static Map<Byte, String> codeTypeMap = new HashMap<>();
	public final static Map<String, Integer> symbolTypeMap = new HashMap<>();
	/**
	 * Static and shared by every CHScanner, so checked flags set through one instance show in all
	 * others. Entries are not in id order: position 0 holds id 0x08, so a list index and a decoder
	 * id are not interchangeable.
	 */
	private static List<SymbolType> symbolTypesList = new ArrayList<>();

	static {
		// Runs once at class load, so both tables are filled before any instance exists.
		initCodeTypeMap();
		initSymbolTypes();
	}

	private Decoder mDecoder = null;

	private int imgWidth = 640;
	private int imgHeight = 480;

	/**
	 * Passed as the index to changeDecoderSymbology to mean that no list position is known, so the
	 * entry is found by its id instead.
	 */
	private final int DEFUALT_ID = -1;

	private static void initCodeTypeMap() {
		codeTypeMap.put((byte) 0x6A, "Code 128");
		codeTypeMap.put((byte) 0x49, "GS1-128");
		codeTypeMap.put((byte) 0x64, "EAN-13");
		codeTypeMap.put((byte) 0x44, "EAN-8");
		codeTypeMap.put((byte) 0x6D, "Matrix 2 of 5");
		codeTypeMap.put((byte) 0x6C, "Code 49");
		codeTypeMap.put((byte) 0x3C, "Code 32");
		codeTypeMap.put((byte) 0x62, "Code 39");
		codeTypeMap.put((byte) 0x42, "Britsh Post");
		codeTypeMap.put((byte) 0x43, "Canadian Post");
		codeTypeMap.put((byte) 0x51, "China Post");
		codeTypeMap.put((byte) 0x48, "Han Xin");
		codeTypeMap.put((byte) 0x61, "Codebar");
		codeTypeMap.put((byte) 0x56, "Codablock A");
		codeTypeMap.put((byte) 0x71, "Codablock F");
		codeTypeMap.put((byte) 0x68, "Code 11");
		codeTypeMap.put((byte) 0x69, "Code 93");
		codeTypeMap.put((byte) 0x77, "Data Matrix");
		codeTypeMap.put((byte) 0x41, "Australian Post");
		codeTypeMap.put((byte) 0x7A, "Aztec Code");
		codeTypeMap.put((byte) 0x79, "GS1");
		codeTypeMap.put((byte) 0x2C, "InfoMail");
		codeTypeMap.put((byte) 0x4D, "Intelligent Mail Barcode");
		codeTypeMap.put((byte) 0x65, "Interleaved 2 of 5");
		codeTypeMap.put((byte) 0x4A, "Japanese Post");
		codeTypeMap.put((byte) 0x4B, "KIX(Netherlands) Post");
		codeTypeMap.put((byte) 0x3F, "Korea Post");
		codeTypeMap.put((byte) 0x78, "MaxiCode");
		codeTypeMap.put((byte) 0x52, "MicroPDF417");
		codeTypeMap.put((byte) 0x67, "MSI");
		codeTypeMap.put((byte) 0x59, "NEC 2 of 5");
		codeTypeMap.put((byte) 0x4F, "OCR");
		codeTypeMap.put((byte) 0x72, "PDF417");
		codeTypeMap.put((byte) 0x4C, "Planet Code");
		codeTypeMap.put((byte) 0x4E, "Postal-4i");
		codeTypeMap.put((byte) 0x50, "Postnet");
		codeTypeMap.put((byte) 0x73, "QR Code and Micro QR Code");
		codeTypeMap.put((byte) 0x66, "Straight 2 of 5");
		codeTypeMap.put((byte) 0x54, "TCIF Linked Code 39 (TLC39)");
		codeTypeMap.put((byte) 0x63, "UPC-A");
		codeTypeMap.put((byte) 0x45, "UPC-E");
	}

	/**
	 * Clears the list first so that a second call rebuilds it instead of appending duplicates.
	 * Each entry pairs a name with the decoder symbology id that changeDecoderSymbology matches
	 * against.
	 */
	private static void initSymbolTypes() {
		symbolTypesList.clear();
		symbolTypesList.add(new SymbolType("DataMatrix", 0x08));
		symbolTypesList.add(new SymbolType("AZTEC", 0x00));
		symbolTypesList.add(new SymbolType("CODABAR", 0x01));
		symbolTypesList.add(new SymbolType("CODE11", 0x02));
		symbolTypesList.add(new SymbolType("CODE128", 0x03));
		symbolTypesList.add(new SymbolType("CODE39", 0x04));
		symbolTypesList.add(new SymbolType("CODE49", 0x05));
		symbolTypesList.add(new SymbolType("CODE93", 0x06));
		symbolTypesList.add(new SymbolType("COMPOSITE", 0x07));
		symbolTypesList.add(new SymbolType("EAN8", 0x09));
		symbolTypesList.add(new SymbolType("EAN13", 0x0A));
		symbolTypesList.add(new SymbolType("INT25", 0x0B));
		symbolTypesList.add(new SymbolType("MAXICODE", 0x0C));
		symbolTypesList.add(new SymbolType("MICROPDF", 0x0D));
		symbolTypesList.add(new SymbolType("OCR", 0x0E));
		symbolTypesList.add(new SymbolType("RSS", 0x12));
		symbolTypesList.add(new SymbolType("UPCA", 0x13));
		symbolTypesList.add(new SymbolType("UPCE0", 0x14));
		symbolTypesList.add(new SymbolType("UPCE1", 0x15));

		symbolTypesList.add(new SymbolType("IATA25", 0x1A));
		symbolTypesList.add(new SymbolType("CODABLOCK", 0x1B));
		symbolTypesList.add(new SymbolType("ISBT", 0x16));
		symbolTypesList.add(new SymbolType("PDF417", 0x0F));
		symbolTypesList.add(new SymbolType("POSTNET", 0x10));
		symbolTypesList.add(new SymbolType("QR", 0x11));
		symbolTypesList.add(new SymbolType("BPO", 0x17));
		symbolTypesList.add(new SymbolType("CANPOST", 0x18));
		symbolTypesList.add(new SymbolType("AUSPOST", 0x19));
		symbolTypesList.add(new SymbolType("JAPOST", 0x1C));
		symbolTypesList.add(new SymbolType("PLANET", 0x1D));
		symbolTypesList.add(new SymbolType("DUTCHPOST", 0x1E));
		symbolTypesList.add(new SymbolType("MSI", 0x1F));
		symbolTypesList.add(new SymbolType("TLCODE39", 0x20));
		symbolTypesList.add(new SymbolType("TRIOPTIC", 0x21));
		symbolTypesList.add(new SymbolType("CODE32", 0x22));
		symbolTypesList.add(new SymbolType("STRT25", 0x23));
		symbolTypesList.add(new SymbolType("MATRIX25", 0x24));
		symbolTypesList.add(new SymbolType("PLESSEY", 0x25));
		symbolTypesList.add(new SymbolType("CHINAPOST", 0x26));
		symbolTypesList.add(new SymbolType("KOREAPOST", 0x27));
		symbolTypesList.add(new SymbolType("CODE16K", 0x29));
		symbolTypesList.add(new SymbolType("POSICODE", 0x2A));
		symbolTypesList.add(new SymbolType("COUPONCODE", 0x2B));
		symbolTypesList.add(new SymbolType("USPS4CB", 0x2C));
		symbolTypesList.add(new SymbolType("IDTAG", 0x2D));
		symbolTypesList.add(new SymbolType("LABEL", 0x2E));
		symbolTypesList.add(new SymbolType("GS1_128", 0x2F));
		symbolTypesList.add(new SymbolType("HANXIN", 0x30));
		symbolTypesList.add(new SymbolType("GRIDMATRIX", 0x31));

		symbolTypesList.add(new SymbolType("POSTALS", 0x32));
		symbolTypesList.add(new SymbolType("POSTALS1", 0x33));
		symbolTypesList.add(new SymbolType("BOLOGIES", 0x34));
	}

	/**
	 * Applies the choice to the decoder first and then records it in symbolTypesList. mDecoder
	 * must already exist, so a call before init throws a NullPointerException. index is a list
	 * position, not an id.
	 */
	public void changeDecoderSymbology(int index, int id, boolean selected) {
		if (selected)
			mDecoder.enableSymbology(id);
		else
			mDecoder.disableSymbology(id);

		// With DEFUALT_ID the list is searched for the first entry whose id matches. Example: id
		// 0x11 stops at position 24, the QR entry. An id with no entry is still sent to the
		// decoder but marks nothing.
		if (index == DEFUALT_ID) {
			for (int i = 0; i < symbolTypesList.size(); i++) {
				if (symbolTypesList.get(i).getId() == id) {
					symbolTypesList.get(i).setChecked(selected);
					break;
				}
			}
		} else {
			// index must be a valid position in symbolTypesList, otherwise get throws
			// IndexOutOfBoundsException.
			symbolTypesList.get(index).setChecked(selected);
		}
	}


	/**
	 * Turns the default symbologies on by id. By the names in symbolTypesList these are QR,
	 * PDF417, CODE128, DataMatrix, EAN8, EAN13, CODE39, CODE93, UPCA, UPCE0, UPCE1, INT25,
	 * CODABAR, GS1_128 and MICROPDF. init calls this after the disable pass, so these ids end up
	 * on.
	 */
	private void initCodec() {
		changeDecoderSymbology(DEFUALT_ID, 0x11, true);
		changeDecoderSymbology(DEFUALT_ID, 0x0F, true);
		changeDecoderSymbology(DEFUALT_ID, 0x03, true);
		changeDecoderSymbology(DEFUALT_ID, 0x08, true);
		changeDecoderSymbology(DEFUALT_ID, 0x09, true);
		changeDecoderSymbology(DEFUALT_ID, 0x0A, true);
		changeDecoderSymbology(DEFUALT_ID, 0x04, true);
		changeDecoderSymbology(DEFUALT_ID, 0x06, true);
		changeDecoderSymbology(DEFUALT_ID, 0x13, true);
		changeDecoderSymbology(DEFUALT_ID, 0x14, true);
		changeDecoderSymbology(DEFUALT_ID, 0x15, true);
		changeDecoderSymbology(DEFUALT_ID, 0x0B, true);
		changeDecoderSymbology(DEFUALT_ID, 0x01, true);
		changeDecoderSymbology(DEFUALT_ID, 0x2F, true);
		changeDecoderSymbology(DEFUALT_ID, 0x0D, true);
	}

	@Override
	public boolean init(Context cxt, int imgw, int imgh) {
		// Each call creates a new Decoder and replaces any earlier one.
		mDecoder = new Decoder();
		imgWidth = imgw;
		imgHeight = imgh;
		// Each attempt sleeps 100 ms before it calls InitDecoderEngine. The loop ends when that
		// call returns 1 or after the third attempt, so start-up waits between 100 and 300 ms.
		int times = 0;
		// 最多尝试三次初始化解码引擎
		do {
			SystemClock.sleep(100);
			times++;
		} while (mDecoder.InitDecoderEngine(imgw, imgh) != 1 && times < 3);


		mDecoder.setDecodeSearchLimit(500);
		mDecoder.setDecodeAttemptLimit(1000);

		// Switches every codec number off before initCodec turns the defaults on. Numbers 21 and
		// 23 have no case, so for them this step does nothing.
		for (int i = 1; i <= 24; i++) {
			disableCodec(i);
		}
		initCodec();

		return true;
	}

	@Override
	public void unInit() {
		// Only disconnects and keeps mDecoder, so a later init builds a new Decoder.
		mDecoder.disconnectFromDecoder();
	}

	@Override
	public ScanResult startDecode(byte[] data) {
		// RunDecodeImage fills a new DecodeResult for each frame, so no result carries over
		// between calls.
		DecodeResult decodeResult = new DecodeResult();
		// Frames are decoded with the image size given to init.
		mDecoder.RunDecodeImage(data, decodeResult, imgWidth, imgHeight);

		ScanResult ret = null;
		// A length of zero means nothing was decoded, and the method then returns null.
		if (decodeResult.length > 0) {
			// The text is first built with the platform default charset. When CharsetUtils reports
			// that the bytes are not UTF-8, they are read again as GBK. If GBK is unsupported, the
			// exception is logged and the default-charset text is kept.
			String content = new String(decodeResult.byteBarcodeData, 0, decodeResult.byteBarcodeData.length);

			try {
				if (!CharsetUtils.isUTF8(decodeResult.byteBarcodeData)) {
					content = new String(decodeResult.byteBarcodeData, "GBK");
				}
			} catch (UnsupportedEncodingException ex) {
				Log.e(TAG, ex.getMessage());
			}

			String format = codeTypeMap.get(decodeResult.codeId);

			ret = new ScanResult();
			ret.setContent(content);
			ret.setFormat(format);
		}

		return ret;
	}

	/**
	 * Translates a codec number into decoder ids. Numbers 21 and 23, and any number outside 1 to
	 * 24, reach default and change nothing. Example: 1 turns on five ids, 0x13, 0x14, 0x15, 0x09
	 * and 0x0A, which symbolTypesList names UPCA, UPCE0, UPCE1, EAN8 and EAN13.
	 */
	@Override
	public void enableCodec(int codec) {
		switch (codec) {
			case 1:
				changeDecoderSymbology(DEFUALT_ID, 0x13, true);
				changeDecoderSymbology(DEFUALT_ID, 0x14, true);
				changeDecoderSymbology(DEFUALT_ID, 0x15, true);
				changeDecoderSymbology(DEFUALT_ID, 0x09, true);
				changeDecoderSymbology(DEFUALT_ID, 0x0A, true);
				break;
			case 2:
				changeDecoderSymbology(DEFUALT_ID, 0x04, true);
				break;
			case 3:
				changeDecoderSymbology(DEFUALT_ID, 0x03, true);
				changeDecoderSymbology(DEFUALT_ID, 0x16, true);
				changeDecoderSymbology(DEFUALT_ID, 0x2E, true);
				break;
			case 4:
				changeDecoderSymbology(DEFUALT_ID, 0x0B, true);
				break;
			case 5:
				changeDecoderSymbology(DEFUALT_ID, 0x06, true);
				break;
			case 6:
				changeDecoderSymbology(DEFUALT_ID, 0x2F, true);
				changeDecoderSymbology(DEFUALT_ID, 0x07, true);
				break;
			case 7:
				changeDecoderSymbology(DEFUALT_ID, 0x1F, true);
				break;
			case 8:
				changeDecoderSymbology(DEFUALT_ID, 0x1B, true);
				break;
			case 9:
				changeDecoderSymbology(DEFUALT_ID, 0x0F, true);
				break;
			case 10:
				changeDecoderSymbology(DEFUALT_ID, 0x0D, true);
				break;
			case 11:
				changeDecoderSymbology(DEFUALT_ID, 0x0C, true);
				break;
			case 12:
				changeDecoderSymbology(DEFUALT_ID, 0x11, true);
				break;
			case 13:
				changeDecoderSymbology(DEFUALT_ID, 0x08, true);
				break;
			case 14:
				changeDecoderSymbology(DEFUALT_ID, 0x00, true);
				break;
			case 15:
				changeDecoderSymbology(DEFUALT_ID, 0x30, true);
				break;
			case 16:
				changeDecoderSymbology(DEFUALT_ID, 0x24, true);
				break;
			case 17:
				changeDecoderSymbology(DEFUALT_ID, 0x21, true);
				break;
			case 18:
				changeDecoderSymbology(DEFUALT_ID, 0x23, true);
				break;
			case 19:
				// No symbolTypesList entry has id 0x28, so this reaches the decoder but changes no
				// checked flag.
				changeDecoderSymbology(DEFUALT_ID, 0x28, true);
				break;
			case 20:
				changeDecoderSymbology(DEFUALT_ID, 0x02, true);
				break;
			case 22:
				changeDecoderSymbology(DEFUALT_ID, 0x01, true);
				break;
			case 24:
				changeDecoderSymbology(DEFUALT_ID, 0x32, true);
				changeDecoderSymbology(DEFUALT_ID, 0x33, true);
				break;
			default:
				break;
		}
	}

	/**
	 * Mirrors enableCodec case for case with false, so a codec number toggles the same ids both
	 * ways. A change to one switch must be made in the other as well.
	 */
	@Override
	public void disableCodec(int codec) {
		switch (codec) {
			case 1:
				changeDecoderSymbology(DEFUALT_ID, 0x13, false);
				changeDecoderSymbology(DEFUALT_ID, 0x14, false);
				changeDecoderSymbology(DEFUALT_ID, 0x15, false);
				changeDecoderSymbology(DEFUALT_ID, 0x09, false);
				changeDecoderSymbology(DEFUALT_ID, 0x0A, false);
				break;
			case 2:
				changeDecoderSymbology(DEFUALT_ID, 0x04, false);
				break;
			case 3:
				changeDecoderSymbology(DEFUALT_ID, 0x03, false);
				changeDecoderSymbology(DEFUALT_ID, 0x16, false);
				changeDecoderSymbology(DEFUALT_ID, 0x2E, false);
				break;
			case 4:
				changeDecoderSymbology(DEFUALT_ID, 0x0B, false);
				break;
			case 5:
				changeDecoderSymbology(DEFUALT_ID, 0x06, false);
				break;
			case 6:
				changeDecoderSymbology(DEFUALT_ID, 0x2F, false);
				changeDecoderSymbology(DEFUALT_ID, 0x07, false);
				break;
			case 7:
				changeDecoderSymbology(DEFUALT_ID, 0x1F, false);
				break;
			case 8:
				changeDecoderSymbology(DEFUALT_ID, 0x1B, false);
				break;
			case 9:
				changeDecoderSymbology(DEFUALT_ID, 0x0F, false);
				break;
			case 10:
				changeDecoderSymbology(DEFUALT_ID, 0x0D, false);
				break;
			case 11:
				changeDecoderSymbology(DEFUALT_ID, 0x0C, false);
				break;
			case 12:
				changeDecoderSymbology(DEFUALT_ID, 0x11, false);
				break;
			case 13:
				changeDecoderSymbology(DEFUALT_ID, 0x08, false);
				break;
			case 14:
				changeDecoderSymbology(DEFUALT_ID, 0x00, false);
				break;
			case 15:
				changeDecoderSymbology(DEFUALT_ID, 0x30, false);
				break;
			case 16:
				changeDecoderSymbology(DEFUALT_ID, 0x24, false);
				break;
			case 17:
				changeDecoderSymbology(DEFUALT_ID, 0x21, false);
				break;
			case 18:
				changeDecoderSymbology(DEFUALT_ID, 0x23, false);
				break;
			case 19:
				changeDecoderSymbology(DEFUALT_ID, 0x28, false);
				break;
			case 20:
				changeDecoderSymbology(DEFUALT_ID, 0x02, false);
				break;
			case 22:
				changeDecoderSymbology(DEFUALT_ID, 0x01, false);
				break;
			case 24:
				changeDecoderSymbology(DEFUALT_ID, 0x32, false);
				changeDecoderSymbology(DEFUALT_ID, 0x33, false);
				break;
			default:
				break;
		}
	}
}

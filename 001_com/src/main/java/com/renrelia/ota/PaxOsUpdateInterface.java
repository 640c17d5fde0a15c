package com.renrelia.ota;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PaxOsUpdateInterface
{
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_PACKAGE_ERROR = -1;
	public static final int STATUS_VERIFY_ERROR = -2;
	public static final int STATUS_OTHER_ERROR = -3;
	public static final int STATUS_RPC_OPEN_ERROR = -4;
	public static final int STATUS_EXCEPTION_ERROR = -5;
	
	public static final String PAX_ACTION_PAX_OS_UPDATE = "renrelia.intent.PAX_OS_UPDATE";
	public static final String EXTRA_MODE = "update_mode";
	public static final String EXTRA_FILE_PATH = "update_file_path";
	public static final String UPDATE_RESULT = "/data/resource/public/updateResult";
	
	private Context mContext = null;

	public PaxOsUpdateInterface(Context context)
	{
		mContext = context;
	}

	/**
	 * 升级操作，阻塞直到结果文件出现
	 * 
	 * @param mode - 升级模式
	 * @param path - 升级包路径
	 * @return 0-成功，-1-升级包问题，-2-校验问题，-3-其它错误， -4-打开RPC失败，-5-异常
	 */
	public int update(int mode, String path)
	{
		// The update is requested by broadcast, and the outcome is only seen through the result
		// file. A result left from an earlier run is deleted first, so that only the result of this
		// request ends the wait.
		new File(UPDATE_RESULT).delete();
		Intent intent = new Intent(PAX_ACTION_PAX_OS_UPDATE);
		intent.putExtra(EXTRA_MODE, mode);
		intent.putExtra(EXTRA_FILE_PATH, path);
		mContext.sendBroadcast(intent);
		// Stays STATUS_EXCEPTION_ERROR (-5) if the file cannot be opened or read.
		int result = STATUS_EXCEPTION_ERROR;

		File resultFile = new File(UPDATE_RESULT);
		// Polls every 200 ms with no time limit, blocking the calling thread. An interrupt ends the
		// wait with STATUS_EXCEPTION_ERROR and keeps the thread's interrupt status.
		while (!resultFile.exists()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return result;
			}
		}
		Log.d("PaxOsUpdateInterface", "update result found at = " + UPDATE_RESULT);

		try {
			FileInputStream fis = new FileInputStream(resultFile);
			// One read of up to four bytes; any byte not filled stays zero. Example: FE FF FF FF
			// gives -2, STATUS_VERIFY_ERROR.
			byte[] buffer = new byte[4];
			fis.read(buffer);
			fis.close();
			for (int i = 0; i < buffer.length; i++) {
				Log.d("PaxOsUpdateInterface", "result[" + i + "]=" + buffer[i]);
			}
			// little-endian 32-bit result code
			result = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8) | ((buffer[2] & 0xFF) << 16) |
					((buffer[3] & 0xFF) << 24);
			Log.d("PaxOsUpdateInterface", "update result = " + result);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}

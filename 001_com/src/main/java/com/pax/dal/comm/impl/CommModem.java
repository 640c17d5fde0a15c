/*
 * Drives a dial-up modem through ModemManager as a single shared IComm channel. setModemParam must
 * supply a ModemParam before connect, recv or recvNonBlocking, since each reads it. connect packs
 * those settings into a COMM_PARA and dials up to three numbers joined into one dial string. send
 * writes data in chunks of at most 2048 bytes. recv and recvNonBlocking choose a path from the
 * high bit of the setup value: byte-by-byte async reads, or block reads staged in a ring buffer
 * that lasts across calls until disconnect drops it.
 */
package com.pax.dal.comm.impl;

import android.content.Context;

import com.pax.api.ModemException;
import com.pax.api.ModemManager;
import com.pax.api.model.COMM_PARA;
import com.pax.dal.IComm;
import com.pax.dal.entity.ModemParam;
import com.pax.dal.exceptions.CommException;
import com.pax.dal.exceptions.ECommException;
import com.pax.dal.impl.utils.AppLog;
import com.pax.dal.impl.utils.RingBuffer;

import java.io.ByteArrayOutputStream;

class CommModem implements IComm {
	
	/**
	 * Created by getInstance with the first Context passed in and returned for every later call;
	 * contexts passed later are ignored.
	 */
	private static CommModem instance;
	
	private Context context;
	
	private ModemManager modemManager;
	
	/**
	 * In milliseconds, 20 s by default; recv adds it to the current time once on entry, so it
	 * bounds the whole call rather than each poll.
	 */
	private int recvTimeout = 20 * 1000;
	
	private ModemParam modemParam;
	private volatile boolean cancelled = false;
	
	RingBuffer ringBuffer;
	
	private CommModem(Context context) {
		super();
		this.context = context;
		try {
			modemManager = ModemManager.getInstance();
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static CommModem getInstance(Context context) {
		if(instance == null)
			instance = new CommModem(context);
		return instance;
	}
	
	protected final void setModemParam(ModemParam modemParam) {
		this.modemParam = modemParam;
	}

	public int getConnectTimeout() {
		return 0;
	}

	@Override
	public void setConnectTimeout(int timeout) {
	}

	@Override
	public void connect() throws CommException {
		try {
			COMM_PARA para = new COMM_PARA();
			// Each setting is narrowed to a byte, so only its low 8 bits reach the modem.
			para.AsMode = (byte) modemParam.getAsyncMode();
			para.CHDT = (byte) modemParam.getChdt();
			para.DP = (byte) modemParam.getDp();
			para.DT1 = (byte) modemParam.getDt1();
			para.DT2 = (byte) modemParam.getDt2();
			para.DTIMES = (byte) modemParam.getRedialTimes();
			para.HT = (byte) modemParam.getHt();
			para.SSETUP = (byte) modemParam.getSsetup();
			para.TimeOut = (byte) modemParam.getTimeout();
			para.WT = (byte) modemParam.getWt();
			int delayTime = modemParam.getDelayTime();
			// one ',' per unit of dial delay
			StringBuffer buf = new StringBuffer();
			for(int i=0; i<delayTime; i++) buf.append(",");
			String pause = delayTime==0 ? "" : buf.toString();
			// Each number becomes extension, pause, number and ';', or "" when unset, so extension
			// "9", delay 2 and numbers "123", "456" and empty join to "9,,123;9,,456;".
			String number1 = buildDialNumber(modemParam.getExtNum(), pause, modemParam.getTelNo1());
			String number2 = buildDialNumber(modemParam.getExtNum(), pause, modemParam.getTelNo2());
			String number3 = buildDialNumber(modemParam.getExtNum(), pause, modemParam.getTelNo3());
			String numbers = number1 + number2 + number3;
			// Reached only when all three numbers are unset; this exception is caught below and
			// rethrown with the same COMM_ERR_CONNECT code.
			if(numbers.length() <= 0) {
				AppLog.dalw("CommModem", "telephone no. is empty!");
				throw new CommException(ECommException.COMM_ERR_CONNECT);
			}
			// replace the trailing ';' with '.'
			String dialNumber = numbers.substring(0, numbers.length() - 1) + '.';
			String msg = String.format("as:%d, chdt:%d, dp:%d, dt1: %d, dt2:%d, dtimes:%d, ht:%d, ssetup:%d, timeout:%d, wt:%d", 
					para.AsMode, para.CHDT, para.DP, para.DT1, para.DT2, 
					para.DTIMES, para.HT, para.SSETUP, para.TimeOut, para.WT);
			AppLog.dald("CommModem", msg);
			AppLog.dald("CommModem", dialNumber);
			modemManager = ModemManager.getInstance();
			// The last argument is 1 when dial blocking is requested and 0 otherwise; any failure
			// while dialing surfaces as COMM_ERR_CONNECT.
			modemManager.modemDial(para, dialNumber, 
					modemParam.isDialBlocking() ? (byte)1 : 0);
			
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CommException(ECommException.COMM_ERR_CONNECT);
		}
	}

	public EConnectStatus getConnectStatus() {
		// Stays -1 when the manager cannot be queried, which falls to the default branch and
		// reports DISCONNECTED.
		byte state = -1;
		try {
			modemManager = ModemManager.getInstance();
			state = modemManager.modemCheck();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Codes 0, 8 and 9 map to CONNECTED, 10 to CONNECTING, and every other code to
		// DISCONNECTED.
		switch(state) {
		case 0:
		case 8:
		case 9:	
			return EConnectStatus.CONNECTED;
		case 10:
			return EConnectStatus.CONNECTING;
		default:
			return EConnectStatus.DISCONNECTED;
		}
	}

	@Override
	public void disconnect() throws CommException {
		try {
			modemManager = ModemManager.getInstance();
			modemManager.hangOff();
			modemManager.finalize();
		} 
		catch(ModemException e) {
			e.printStackTrace();
			AppLog.dald("CommModem", "modemClose err: errCode = " + e.exceptionCode);
			throw new CommException(ECommException.COMM_ERR_DISCONNECT);
		}
		catch(Exception e) {
			e.printStackTrace();
			AppLog.dald("CommModem", "modemClose err: " + e.getMessage());
			throw new CommException(ECommException.COMM_ERR_DISCONNECT);
		}
		finally {
			// Runs on success or failure, so any unread sync-mode bytes are discarded and the next
			// sync recv builds a fresh buffer.
			ringBuffer = null;
		}
	}

	@Override
	public void send(byte[] data) throws CommException {
		final int MODEM_SEND_STEP_LEN = 2048;
		int dataLen = data.length;
		int start = 0;
		do {
			// 5000 bytes go out as 2048, 2048 and 904; an empty array still makes one zero-length
			// modemTxd call before the loop ends.
			int len = dataLen - start > MODEM_SEND_STEP_LEN ? MODEM_SEND_STEP_LEN : dataLen - start;
			try {
				byte[] buf = new byte[len];
				System.arraycopy(data, start, buf, 0, len);
				modemManager.modemTxd(buf);
			} 
			catch(Exception e) {
				e.printStackTrace();
				throw new CommException(ECommException.COMM_ERR_SEND);
			}
			start += len;
		} while(start != dataLen && dataLen > start);
	}

	@Override
	public byte[] recv(int length) throws CommException {
		int timeout = getRecvTimeout();
		boolean isAsync = ((byte)modemParam.getSsetup() & 0x80)!=0;
		long end = System.currentTimeMillis() + timeout;
		cancelled = false;
		if(isAsync) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while(true) {
					byte ch;
					if(cancelled) {
						AppLog.dalw("CommModem", "recv cancelled! currently recved " + baos.size());
						cancelled = false;
						throw new CommException(ECommException.COMM_ERR_CANCEL);
					}
					try {
						ch = modemManager.modemAsyncGet();
						baos.write(new byte[]{ch});
					} catch (ModemException e) {
						if(e.exceptionCode != 12)	//12 means no data
							throw e;
					}
					
					// Stops at length bytes or at the deadline, whichever comes first, and returns
					// what was read, possibly nothing, without an error.
					if(baos.size() >= length || System.currentTimeMillis() >= end)
						break;
				}
				return baos.toByteArray();
			}
			catch(Exception e) {
				e.printStackTrace();
				throw new CommException(ECommException.COMM_ERR_RECV);
			}
		}
		else {
			if(ringBuffer == null) {
				// The capacity is 100 KB, or the requested length if that is larger, so a 200 KB
				// request gets a 200 KB buffer.
				int capacity = 100 * 1024;	//100K
				if(capacity < length)
					capacity = length;
				ringBuffer = RingBuffer.createRingBuffer(capacity);
				AppLog.dald("CommModem", "recv(len):create ringBuffer.");
			}
			if(ringBuffer.available() < length) {
				byte[] data = null;
				do {
					if(cancelled) {
						AppLog.dalw("CommModem", "recv cancelled!");
						cancelled = false;
						throw new CommException(ECommException.COMM_ERR_CANCEL);
					}
					try {
						data = modemManager.modemRxd();
					}
					catch(ModemException e) {
						if(e.exceptionCode != 12) {	//12 means no data
							e.printStackTrace();
							throw new CommException(ECommException.COMM_ERR_RECV);
						}
						data = null;
					}
					
					// Whole blocks are appended, so the buffer may end up holding more than
					// length; the surplus stays for the next recv.
					if(data != null) {
						ringBuffer.write(data, data.length);
						if(ringBuffer.available() >= length)
							break;
					}
				} while(System.currentTimeMillis() < end);
				// On timeout this returns whatever is buffered, up to length and possibly empty,
				// instead of throwing.
				int len = Math.min(ringBuffer.available(), length);
				byte[] buf = new byte[len];
				ringBuffer.read(buf, 0, len);
				return buf;
			}
			else {
				byte[] buf = new byte[length];
				ringBuffer.read(buf, 0, length);
				return buf;
			}
		}
	}

	@Override
	public void reset() {
		try {
			// Resetting the ring buffer as well drops received bytes that recv has not yet
			// returned.
			modemManager.modemReset();
			if(ringBuffer != null)
				ringBuffer.reset();
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelRecv() {
		cancelled = true;
	}
	
	public int getSendTimeout() {
		AppLog.dalw("CommModem", "please use ModemParam to get/set modem param!");
		return 0;
	}

	@Override
	public void setSendTimeout(int timeout) {
		AppLog.dalw("CommModem", "please use ModemParam to get/set modem param!");
	}

	public int getRecvTimeout() {
		return recvTimeout;
	}

	@Override
	public void setRecvTimeout(int timeout) {
		recvTimeout = timeout;
	}
	
	/**
	 * Returns at once with what is on hand: in async mode one byte, or an empty array on any
	 * error; in sync mode one modemRxd block plus anything left in the ring buffer.
	 */
	public byte[] recvNonBlocking() throws CommException {
		byte[] data = null;
		boolean isAsync = ((byte)modemParam.getSsetup() & 0x80) != 0;
		if(isAsync) {
			try {
				byte ch = modemManager.modemAsyncGet();
				data = new byte[1];
				data[0] = ch;
			} catch (Exception e) {
				e.printStackTrace();
				data = new byte[0];
			}
		}
		else {
			if(ringBuffer == null) {
				int capacity = 100 * 1024;	//100K
				ringBuffer = RingBuffer.createRingBuffer(capacity);
				AppLog.dald("CommModem", "recvNonBlocking():create ringBuffer.");
			}
			try {
				data = modemManager.modemRxd();
			}
			catch(ModemException e) {
				e.printStackTrace();
				if(e.exceptionCode != 12) {	//12 means no data
					throw new CommException(ECommException.COMM_ERR_RECV);
				}
				data = null;
			}
			
			if(data != null) {
				ringBuffer.write(data, data.length);
				
			}
			int len = ringBuffer.available();
			byte[] buf = new byte[len];
			ringBuffer.read(buf, 0, len);
			return buf;
		}
		return data;
	}

	/**
	 * Returns "" for a null argument, an empty number or the value "00000000", so unset numbers
	 * drop out of the dial string.
	 */
	private static String buildDialNumber(String extNum, String pause, String telNo) {
		if(extNum == null || pause == null || telNo == null) {
			return "";
		}
		
		if("00000000".equals(telNo) || telNo.length() == 0) return "";
		return new StringBuilder().append(extNum).append(pause).append(telNo).append(";").toString();
	}
}

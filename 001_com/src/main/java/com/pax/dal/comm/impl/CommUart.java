/*
 * Opens, writes and reads one serial or USB-device port through PortManager as a single shared
 * IComm channel. setUartParam must be called first, because every port operation takes its channel
 * and attributes from that UartParam. For the USB-device port, connect switches USB over before
 * opening, and disconnect switches it back after closing. Every instance method except cancelRecv
 * is synchronized, so another thread can set the volatile flag that a running recv checks between
 * reads of up to 100 ms.
 */
package com.pax.dal.comm.impl;

import android.content.Context;

import com.pax.api.PortException;
import com.pax.api.PortManager;
import com.pax.dal.IComm;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;
import com.pax.dal.exceptions.ECommException;
import com.pax.dal.impl.utils.AppLog;

class CommUart implements IComm {
	
	private static CommUart instance; 
	
	private Context context; 
	
	int connectTimeout = 20 * 1000;
	int sendTimeout = 20 * 1000;
	int recvTimeout = 20 * 1000;
	
	private UartParam uartParam;
	private volatile boolean cancelled = false;
	
	/**
	 * Records only whether the last connect opened the port; getConnectStatus reports it without
	 * querying the hardware.
	 */
	private boolean connected = false;
	
	private CommUart(Context context) {
		super();
		this.context = context;
	}
	
	public synchronized static CommUart getInstance(Context context) {
		if(instance == null)
			instance = new CommUart(context);
		return instance;
	}
	
	protected final void setUartParam(UartParam param) {
		this.uartParam = param;
	}

	@Override
	public synchronized void connect() throws CommException {
		try {
			if(uartParam.getPort() == EUartPort.USBDEV) {
				try {
					PortManager.getInstance().portUsbSwitch(true);
				} catch (PortException e) {
					// A failed USB switch is only printed; the port open is still attempted.
					e.printStackTrace();
				}
			}
			PortManager.getInstance().portOpen(uartParam.getPort().getChannel(), uartParam.getAttr());
			connected = true;
		} 
		catch(PortException e) {
			e.printStackTrace();
			connected = false;
			throw new CommException(ECommException.COMM_ERR_CONNECT);
		}
	}

	public synchronized EConnectStatus getConnectStatus() {
		return connected ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
	}

	@Override
	public synchronized void disconnect() throws CommException {
		try {
			PortManager.getInstance().portClose(uartParam.getPort().getChannel());
			if(uartParam.getPort() == EUartPort.USBDEV) {
				try {
					PortManager.getInstance().portUsbSwitch(false);
				} catch (PortException e) {
					e.printStackTrace();
				}
			}
		}
		catch(PortException e) {
			e.printStackTrace();
			throw new CommException(ECommException.COMM_ERR_DISCONNECT);
		}
		finally {
			// Cleared even when closing fails, so status reads DISCONNECTED after any disconnect
			// attempt.
			connected = false;
		}
	}

	@Override
	public synchronized void send(byte[] data) throws CommException {
		byte channel = uartParam.getPort().getChannel();
		try {
			PortManager.getInstance().portSends(channel, data);
		}
		catch(PortException e) {
			e.printStackTrace();
			throw new CommException(ECommException.COMM_ERR_SEND);
		}
		// wait until the tx pool is drained, at most the expected transfer time plus 20%
		try {
			// The first comma-separated field of the attribute string is taken as the baud rate,
			// and each byte counts as 10 bits on the wire.
			String baudrate = uartParam.getAttr().split(",")[0];
			int byteBits = 10;
			// The expected transfer time plus 20%, in milliseconds: 96 bytes at 9600 baud gives
			// 10*96/9600*1.2*1000 = 120 ms.
			double timeout = (byteBits * data.length) / Double.parseDouble(baudrate) * 1.2 * 1000;
			long start = System.currentTimeMillis();
			do {
				if(PortManager.getInstance().portTxPoolCheck(channel) == 0) {
					break;
				}
				else if(System.currentTimeMillis() - start < timeout)
					continue;
				else {
					AppLog.dalw("CommUart", "check portTxPool timeout,quit checking");
					break;
				}
			} while(true);
		}
		catch(PortException e) {
			// Errors from the pool check are only printed, and send still returns normally.
			e.printStackTrace();
		}
	}

	@Override
	public synchronized byte[] recv(int length) throws CommException {
		if(length <= 0) {
			return new byte[0];
		}
		cancelled = false;
		try {
			byte[] chunk = null;
			// Timeouts of 100 ms or more are read in slices of up to 100 ms, so cancellation is
			// checked between slices; shorter timeouts use one direct read.
			if(getRecvTimeout() >= 100 || cancelled) {
				int timeout = getRecvTimeout();
				byte[] result = new byte[length];
				long end = System.currentTimeMillis() + timeout;
				int offset = 0;
				while( end - System.currentTimeMillis() > 0  && length > 0) {
					if(cancelled) {
						AppLog.dalw("CommUart", "recv cancelled!");
						cancelled = false;
						throw new CommException(ECommException.COMM_ERR_CANCEL);
					}
					
					try {
						chunk = PortManager.getInstance().portRecvs(uartParam.getPort().getChannel(), 
								length, Math.min(100, timeout));
						if(chunk == null) continue;
					}
					catch(PortException e) {
						// Codes -1 and -255 are retried until the deadline; any other code ends
						// the call as COMM_ERR_RECV.
						if(e.exceptionCode != -1 && e.exceptionCode != -255) {
							throw e;
						}
						else continue;
					}
					
					System.arraycopy(chunk, 0, result, offset, chunk.length);
					offset += chunk.length;
					// length counts the bytes still wanted: asking for 10 and getting 4 then 6
					// moves offset to 4 and then 10, and the loop ends.
					length -= chunk.length;
				}
				// Unlike the modem's partial reads, a short read here is an error, and the bytes
				// already received are discarded.
				if(length != 0) {
					throw new CommException(ECommException.COMM_ERR_RECV);
				}
				return result;
			}			
			return PortManager.getInstance().portRecvs(uartParam.getPort().getChannel(), length, getRecvTimeout());
		}
		catch(PortException e) {
			e.printStackTrace();
			throw new CommException(ECommException.COMM_ERR_RECV);
		}
	}
	
	public synchronized byte[] recvNonBlocking() throws CommException {
		try {
			// Asks for up to 32,000 bytes with a zero timeout, so only what the port already holds
			// comes back.
			return PortManager.getInstance().portRecvs(uartParam.getPort().getChannel(), 32 * 1000, 0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(ECommException.COMM_ERR_RECV);
		}
    }
	
	@Override
	public synchronized void reset() {
		try {
			PortManager.getInstance().portReset(uartParam.getPort().getChannel());
		} catch (PortException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelRecv() {
		cancelled = true;
	}

	public synchronized int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public synchronized void setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}

	public synchronized int getSendTimeout() {
		return sendTimeout;
	}

	@Override
	public synchronized void setSendTimeout(int timeout) {
		this.sendTimeout = timeout;
	}

	public synchronized int getRecvTimeout() {
		return recvTimeout;
	}

	@Override
	public synchronized void setRecvTimeout(int timeout) {
		this.recvTimeout = timeout;
	}

}

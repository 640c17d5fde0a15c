/*
 * Reads barcodes from the serial scanner through PortManager as a shared singleton. open() must
 * succeed before start() launches a worker thread, which splits received bytes into lines and
 * passes each line to onRead. The worker and the calling thread share the reading flag, so close()
 * makes the worker stop at its next check. Only one read runs at a time.
 */
package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.PortException;
import com.pax.api.PortManager;
import com.pax.dal.IScanner;
import com.pax.dal.entity.EUartPort;

import java.io.ByteArrayOutputStream;

/**
 * A serial barcode scanner on COM1 (9600,8,n,1) that sends each code as one line of text ending
 * with CR or LF. start() reads on a worker thread until the set number of codes (1 by default) has
 * come in or the timeout has passed, then calls onFinish; close() stops it with onCancel.
 */
class ExternalScannerImpl implements IScanner {
    private static final String ATTR = "9600,8,n,1";
    private static final int READ_SLICE_MS = 200;

    private static ExternalScannerImpl instance;
    private Context context;
    private final byte channel = EUartPort.COM1.getChannel();
    private volatile boolean opened = false;
    /**
     * These flags are volatile because start() and close() run on the caller's thread while the
     * worker reads and clears reading.
     */
    private volatile boolean reading = false;
    private int timeOut = 10 * 1000;
    private int times = 1;

    private ExternalScannerImpl(Context context) {
        this.context = context;
    }

    public synchronized static ExternalScannerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new ExternalScannerImpl(context);
        }
        return instance;
    }

    @Override
    public boolean open() {
        try {
            PortManager.getInstance().portOpen(channel, ATTR);
            opened = true;
        } catch (PortException e) {
            e.printStackTrace();
            opened = false;
        }
        return opened;
    }

    @Override
    public void start(final IScanListener listener) {
        // A start() while a read runs, or before a successful open(), does nothing and calls no
        // listener method.
        if (!opened || reading) {
            return;
        }
        reading = true;
        // The deadline is fixed here, so a setTimeOut() during a read only affects the next
        // start().
        final long end = System.currentTimeMillis() + timeOut;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int codes = 0;
                while (reading && codes < times && System.currentTimeMillis() < end) {
                    byte[] data;
                    try {
                        // Each receive waits at most READ_SLICE_MS, so a close() or the deadline
                        // is noticed within about 200 ms, and a read can end up to one slice after
                        // the timeout.
                        data = PortManager.getInstance().portRecvs(channel, 256, READ_SLICE_MS);
                    } catch (PortException e) {
                        e.printStackTrace();
                        break;
                    }
                    for (int i = 0; data != null && i < data.length; i++) {
                        if (data[i] == '\r' || data[i] == '\n') {
                            // Empty lines, such as the LF after a CR, are skipped, and extra codes
                            // in the same chunk are dropped: with times 2 and "A\r\nB\r\nC\r\n", A
                            // and B go to onRead and C is discarded.
                            if (line.size() > 0 && codes < times) {
                                codes++;
                                if (listener != null) {
                                    listener.onRead(line.toString());
                                }
                            }
                            line.reset();
                        } else {
                            line.write(data[i]);
                        }
                    }
                }
                // A port error breaks the loop while reading is still true, so it ends with
                // onFinish and not onCancel; a partial line left at the end is never delivered.
                boolean cancelled = !reading;
                reading = false;
                if (listener != null) {
                    if (cancelled) {
                        listener.onCancel();
                    } else {
                        listener.onFinish();
                    }
                }
            }
        }, "ExternalScanner").start();
    }

    @Override
    public void close() {
        reading = false;
        if (opened) {
            // opened is cleared even if portClose throws, so open() has to succeed again before
            // the next start().
            opened = false;
            try {
                PortManager.getInstance().portClose(channel);
            } catch (PortException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setTimeOut(int milliseconds) {
        // Zero or negative values are ignored, and the previous timeout stays.
        if (milliseconds > 0) {
            timeOut = milliseconds;
        }
    }

    @Override
    public boolean setContinuousTimes(int times) {
        if (times <= 0) {
            return false;
        }
        this.times = times;
        return true;
    }

    /** Codes follow each other as the scanner sends them, so there is no interval to keep. */
    @Override
    public void setContinuousInterval(int milliseconds) {
    }
}

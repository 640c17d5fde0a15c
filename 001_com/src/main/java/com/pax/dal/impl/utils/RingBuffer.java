package com.pax.dal.impl.utils;

/**
 * Fixed-size byte ring. One slot always stays empty so that writePos == readPos means empty. Hence
 * it holds at most size - 1 bytes: size 8 holds 7.
 */
public class RingBuffer {
    private byte[] buffer;  // buffer to store data
    private int writePos;   // write pointer
    private static String TAG = "RingBuffer";
    private int readPos;    // read pointer

    public RingBuffer(int size) {
        this.writePos = this.readPos = 0;
        buffer = new byte[size];
    }

    public void setContext() {

    }

    /**
     * Get number of bytes data available in buffer
     * @return length of data available
     */
    public synchronized int available() {
        return getReadRegions()[0];
    }

    /**
     * Read onto buffer
     * @param outBuf buffer to be read to
     * @param offset offset of outBuf to start read to
     * @param len data length to be read
     * @return actual length read from buffer
     */
    public synchronized int read(byte[] outBuf, int offset, int len) {
        int[] regions = getReadRegions();
        if (len > regions[0]) {
            len = regions[0];
        }
        if (len <= regions[1]) {
            System.arraycopy(buffer, readPos, outBuf, offset, len);
            readPos += len;
            readPos %= buffer.length;
        } else {
            System.arraycopy(buffer, readPos, outBuf, offset, regions[1]);
            System.arraycopy(buffer, 0, outBuf, offset + regions[1], Math.min(len - regions[1], regions[2]));
            // A wrapped read resumes at 0. For example, with size 8, readPos 6, writePos 3 and len
            // 4, it takes 6..7, then 0..1, and leaves readPos at 2.
            readPos = Math.min(len - regions[1], regions[2]);
            len = regions[1] + readPos;
        }
        return len;
    }

    /**
     * Read data all existing data out
     * @return all existing buffer data
     */
    public synchronized byte[] read() {
        int[] regions = getReadRegions();
        byte[] data = new byte[regions[0]];
        System.arraycopy(buffer, readPos, data, 0, regions[1]);
        readPos += regions[1];
        // Here readPos is either writePos or, if the data wraps, 0. Adding regions[2] then lands
        // it on writePos.
        readPos %= buffer.length;
        System.arraycopy(buffer, 0, data, regions[1], regions[2]);
        readPos = regions[2] + readPos;
        return data;
    }

    /**
     * Write data to buffer
     * @param data data to write
     * @param len data length
     * @return actual length written to buffer
     */
    public synchronized int write(byte[] data, int len) {
        int[] regions = getWriteRegions();

        // Excess bytes are dropped with a warning, so callers must check the returned count.
        if (len > regions[0]) {
            AppLog.glw(TAG, String.format("len %d too long, free space %d not enough, only %d will be saved!", len, regions[0], regions[0]));
            len = regions[0];
        }

        if (len <= regions[1]) {
            System.arraycopy(data, 0, buffer, writePos, len);
            writePos += len;
            writePos %= buffer.length;
        } else {
            System.arraycopy(data, 0, buffer, writePos, regions[1]);
            System.arraycopy(data, regions[1], buffer, 0, len - regions[1]);
            writePos = len - regions[1];
        }
        return len;
    }

    /**
     * Reset read pointer and write pointer to zero, which clears data in buffer
     */
    public synchronized void reset() {
        // Any unread bytes are discarded.
        this.writePos = this.readPos = 0;
    }

    /**
     * Get available data, 3 values returned, 0:total length, 1:available length in segment 1, 2: available length in segment 2
     * @return [0]: total data length, [1]: data length in segment 1 [2]: data length in segment 2
     */
    private synchronized int[] getReadRegions() {
        int length[] = new int[3];
        // Equal pointers mean empty. Otherwise data runs from readPos to the end, then from 0 to
        // writePos.
        if (writePos >= readPos) {
            length[1] = writePos - readPos;     // read step 1
            length[2] = 0;
        } else {
            length[1] = buffer.length - readPos;
            length[2] = writePos;
        }
        length[0] = length[1] + length[2];      // total len
        return length;
    }

    /**
     * Get available buffer for writing, 3 values returned, 0: total available buffer lengh, 1: segment 1 free length, 2: segment 2 free length
     * @return [0]: total free length, [1]: segment 1 free length, [2]: segment 2 free length
     */
    private synchronized int[] getWriteRegions() {
        int length[] = new int[3];
        if (writePos >= readPos) {
            length[1] = buffer.length - writePos; //write step 1
            // Filling the last slot while readPos is 0 would wrap writePos onto readPos, which
            // reads as empty.
            if (readPos == 0) {
                length[1]--; //for stop write ===
            }

            length[2] = readPos; // write step 2
            if (length[2] > 0) {
                length[2] --; //for stop flag===
            }
        } else {
            // Stops one short of readPos for the same reason.
            length[1] = readPos - writePos - 1; //write step 2 for stop flag ====
            length[2] = 0;
        }

        length[0] = length[1] + length[2]; //totally write=
        return length;
    }

    public static RingBuffer createRingBuffer(int bufferSize) {
        return new RingBuffer(bufferSize);
    }
}

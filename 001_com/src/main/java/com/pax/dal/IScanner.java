/*
 * open returns a boolean, and start delivers through the IScanListener callbacks onRead, onCancel
 * and onFinish. The timeout and interval take milliseconds.
 */
package com.pax.dal;

public interface IScanner {
    boolean open();

    void start(IScanListener listener);

    void close();

    void setTimeOut(int milliseconds);

    boolean setContinuousTimes(int times);

    void setContinuousInterval(int milliseconds);

    interface IScanListener {
        void onCancel();

        void onFinish();

        void onRead(String content);
    }
}

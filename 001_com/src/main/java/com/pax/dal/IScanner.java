package com.pax.dal;

public interface IScanner {
    boolean open();

    void start(IScanListener listener);

    void close();

    interface IScanListener {
        void onCancel();

        void onFinish();

        void onRead(String content);
    }
}

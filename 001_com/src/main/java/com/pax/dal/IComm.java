/*
 * Declares a byte link used as connect, send, recv or recvNonBlocking, then disconnect, each of
 * which may throw CommException. Connect, send and receive timeouts each have their own setter and
 * getter.
 */
package com.pax.dal;

import com.pax.dal.exceptions.CommException;

public interface IComm {
    void cancelRecv();

    void connect() throws CommException;

    void disconnect() throws CommException;

    byte[] recv(int length) throws CommException;

    void reset();

    void send(byte[] data) throws CommException;

    void setConnectTimeout(int timeout);

    void setRecvTimeout(int timeout);

    void setSendTimeout(int timeout);

    int getConnectTimeout();

    int getSendTimeout();

    int getRecvTimeout();

    EConnectStatus getConnectStatus();

    byte[] recvNonBlocking() throws CommException;

    enum EConnectStatus {
        CONNECTED, CONNECTING, DISCONNECTED
    }
}

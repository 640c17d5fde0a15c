package com.pax.api.model;

/**
 * Command APDU for a card: the four header bytes (CLA, INS, P1, P2), Lc bytes of DataIn and the
 * expected response length Le.
 */
public class APDU_SEND {

    /**
     * CLA, INS, P1, P2.
     */
    public byte[] Command = new byte[4];

    public short Lc;

    /**
     * Room for up to 512 data bytes; only the first Lc are sent.
     */
    public byte[] DataIn = new byte[512];

    public short Le;

    public APDU_SEND() {
    }

    public APDU_SEND(byte[] command, byte[] dataIn, short lc, short le) {
        this.Command = command;
        this.DataIn = dataIn;
        this.Lc = lc;
        this.Le = le;
    }
}

package com.pax.api.model;

/**
 * Response of an APDU exchange with a card: LenOut bytes of DataOut, then the status words SWA and
 * SWB.
 */
public class APDU_RESP {

    public int LenOut;

    /**
     * Room for the longest response (512 bytes); only the first LenOut bytes are valid.
     */
    public byte[] DataOut = new byte[512];

    public byte SWA;

    public byte SWB;

    public APDU_RESP() {
    }
}

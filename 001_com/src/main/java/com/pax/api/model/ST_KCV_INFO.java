package com.pax.api.model;

/**
 * How a written key is checked: the check mode and its data (for most modes a length byte at [0]
 * followed by the check value).
 */
public class ST_KCV_INFO {

    public byte iCheckMode;
    public byte[] aucCheckBuf = new byte[128];

    public ST_KCV_INFO() {
    }
}

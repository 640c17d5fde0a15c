package com.pax.api.model;

/**
 * A key to write into the PED, enciphered under the source key (type and index).
 */
public class ST_KEY_INFO {

    public byte ucSrcKeyType;
    public byte ucSrcKeyIdx;
    public byte ucDstKeyType;
    public byte ucDstKeyIdx;
    public int iDstKeyLen;

    /**
     * Room for 1024 key bytes; only the first iDstKeyLen are valid.
     */
    public byte[] aucDstKeyValue = new byte[1024];

    public ST_KEY_INFO() {
    }
}

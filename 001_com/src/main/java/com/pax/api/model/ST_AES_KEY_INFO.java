package com.pax.api.model;

/**
 * An AES key to write into the PED, enciphered under the source key (type and index).
 */
public class ST_AES_KEY_INFO {

    public byte ucSrcKeyType;
    public byte ucSrcKeyIdx;
    public byte ucDstKeyType;
    public byte ucDstKeyIdx;
    public int iDstKeyLen;

    /**
     * Room for the longest AES key (32 bytes); only the first iDstKeyLen are valid.
     */
    public byte[] aucDstKeyValue = new byte[32];

    public ST_AES_KEY_INFO() {
    }
}

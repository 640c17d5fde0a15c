package com.pax.api.model;

/**
 * RSA key of the PED: modulus and exponent each right-aligned in 512 bytes, with their lengths,
 * and 128 bytes of key information.
 */
public class ST_RSA_KEY {

    public int iModulusLen;
    public byte[] aucModulus = new byte[512];
    public int iExponentLen;
    public byte[] aucExponent = new byte[512];
    public byte[] aucKeyInfo = new byte[128];

    public ST_RSA_KEY() {
    }
}

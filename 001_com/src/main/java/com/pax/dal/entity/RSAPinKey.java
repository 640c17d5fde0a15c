/*
 * Holds an RSA public key as exponent and modulus arrays, plus a modulus length and a random value
 * array. The setters keep the caller's references without copying.
 */
package com.pax.dal.entity;

public class RSAPinKey {
    private byte[] exponent;
    private byte[] iccRandom;
    private byte[] modulus;
    /**
     * Defaults to 0 and is not derived from modulus.length, so set it together with the modulus.
     */
    private int modulusLen;

    public byte[] getExponent() {
        return exponent;
    }

    public void setExponent(byte[] exponent) {
        this.exponent = exponent;
    }

    public byte[] getIccRandom() {
        return iccRandom;
    }

    public void setIccRandom(byte[] iccRandom) {
        this.iccRandom = iccRandom;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public void setModulus(byte[] modulus) {
        this.modulus = modulus;
    }

    public int getModulusLen() {
        return modulusLen;
    }

    public void setModulusLen(int modulusLen) {
        this.modulusLen = modulusLen;
    }
}

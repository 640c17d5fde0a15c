/*
 * Carries the parts of an RSA key as byte arrays, with the exponent and modulus lengths kept
 * beside them as separate ints.
 */
package com.pax.dal.entity;

public class RSAKeyInfo {
    private byte[] exponent;
    /**
     * Nothing ties exponentLen to exponent.length, or modulusLen to modulus.length; each is set on
     * its own and defaults to 0. Arrays are stored by reference, not copied.
     */
    private int exponentLen;
    private byte[] keyInfo;
    private byte[] modulus;
    private int modulusLen;

    public byte[] getExponent() {
        return exponent;
    }

    public void setExponent(byte[] exponent) {
        this.exponent = exponent;
    }

    public int getExponentLen() {
        return exponentLen;
    }

    public void setExponentLen(int exponentLen) {
        this.exponentLen = exponentLen;
    }

    public byte[] getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(byte[] keyInfo) {
        this.keyInfo = keyInfo;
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

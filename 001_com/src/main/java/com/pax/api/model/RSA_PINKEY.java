package com.pax.api.model;

/**
 * RSA public key used to encipher an offline PIN for the card: modulus right-aligned in 256 bytes,
 * exponent right-aligned in 4 bytes, and up to 8 bytes of card random.
 */
public class RSA_PINKEY {

    public int modlen;
    public byte[] mod = new byte[256];
    public byte[] exp = new byte[4];
    public byte iccrandomlen;
    public byte[] iccrandom = new byte[8];

    public RSA_PINKEY() {
    }
}

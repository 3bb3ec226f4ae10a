/*
 * Stand-in for the bit array class of the IBM security utilities, which are not available here:
 * a key's bits, as carried in a BIT STRING.
 */
package com.ibm.security.util;

public class BitArray {

    private final byte[] bits;

    public BitArray(int length, byte[] bits) {
        if (length < 0 || bits.length * 8 < length) {
            throw new IllegalArgumentException("bit length does not fit the bytes");
        }
        this.bits = new byte[(length + 7) / 8];
        System.arraycopy(bits, 0, this.bits, 0, this.bits.length);
    }

    public byte[] toByteArray() {
        return bits.clone();
    }
}

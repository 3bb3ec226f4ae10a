/*
 * Keeps the first 8 bytes of the given data as a DES key, after passing them through
 * DESKeyGenerator.setOddParity. It compares equal to any SecretKey named "DES" whose raw bytes
 * match.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A DES key of 8 bytes with odd parity.
 */
final class DESKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private byte[] key;

    DESKey(byte[] keyData) throws InvalidKeyException {
        // Longer data is accepted: a 24-byte array, for example, yields a key made of its first 8
        // bytes only.
        if (keyData == null || keyData.length < 8) {
            throw new InvalidKeyException("Wrong key size");
        }
        this.key = new byte[8];
        System.arraycopy(keyData, 0, this.key, 0, 8);
        // The parity call runs on the copy, so the caller's array is left as it was.
        DESKeyGenerator.setOddParity(this.key, 0);
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    public String getAlgorithm() {
        return "DES";
    }

    public String getFormat() {
        return "RAW";
    }

    public int hashCode() {
        return Arrays.hashCode(key) ^ "des".hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecretKey) || !"DES".equalsIgnoreCase(((SecretKey) obj).getAlgorithm())) {
            return false;
        }
        return Arrays.equals(key, ((SecretKey) obj).getEncoded());
    }
}

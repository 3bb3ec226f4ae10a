/*
 * Holds a private copy of an AES key and compares it to any SecretKey whose algorithm is "AES", in
 * any letter case, by its raw bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * An AES key of 16, 24 or 32 bytes.
 */
final class AESSecretKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private byte[] key;

    AESSecretKey(byte[] keyData) throws InvalidKeyException {
        // Null input, or any length other than 16, 24 or 32 bytes, is rejected before anything is
        // stored.
        if (keyData == null || !AESKeyLengths.isValid(keyData.length)) {
            throw new InvalidKeyException("Invalid AES key length");
        }
        // The key is cloned here and again in getEncoded, so the caller's array and this key never
        // share storage.
        this.key = keyData.clone();
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    public String getAlgorithm() {
        return "AES";
    }

    public String getFormat() {
        return "RAW";
    }

    public int hashCode() {
        return Arrays.hashCode(key) ^ "aes".hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecretKey) || !"AES".equalsIgnoreCase(((SecretKey) obj).getAlgorithm())) {
            return false;
        }
        return Arrays.equals(key, ((SecretKey) obj).getEncoded());
    }
}

/*
 * Validates a Mars key, rejecting null and every length other than 16, 24 or 32 bytes, and holds a
 * private copy of it; getKey returns a fresh copy each time, so the held bytes cannot be changed
 * from outside.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The key of the Mars algorithm: 16, 24 or 32 bytes.
 */
public class MarsKeySpec implements KeySpec {

    private byte[] key;

    public MarsKeySpec(byte[] k) throws InvalidKeyException {
        if (k == null) {
            throw new InvalidKeyException("Key missing");
        }
        if (k.length != 16 && k.length != 24 && k.length != 32) {
            throw new InvalidKeyException("Mars keys must be 16, 24 or 32 bytes long");
        }
        this.key = k.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}

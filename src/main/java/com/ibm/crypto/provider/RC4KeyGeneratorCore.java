/*
 * Generates RC4-family keys. init can set the SecureRandom and the key length, which defaults to
 * 16 bytes. generateKey fills that many random bytes and wraps them in ARCFOURSecretKey, creating
 * a SecureRandom on first use if none was given.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * Generates keys of the RC4 family (RC4, ARCFOUR): 1 to 256 bytes, as ARCFOURSecretKey holds them.
 */
final class RC4KeyGeneratorCore {

    private final String algorithm;
    private SecureRandom random;
    /**
     * In bytes; init converts from bits.
     */
    private int keyLength = 16;

    /** @param algorithm the name of the algorithm the generator serves */
    RC4KeyGeneratorCore(String algorithm) {
        this.algorithm = algorithm;
    }

    void init(SecureRandom secureRandom) {
        random = secureRandom;
    }

    void init(int keyBits, SecureRandom secureRandom) {
        // 128 bits gives 16 bytes; 12 bits (not a whole byte) and 4096 bits (over 256 bytes) are
        // rejected.
        if (keyBits % 8 != 0 || keyBits < 8 || keyBits > 2048) {
            throw new InvalidParameterException(algorithm + " key size must be a multiple of 8 from 8 to 2048 bits");
        }
        keyLength = keyBits / 8;
        init(secureRandom);
    }

    SecretKey generateKey() {
        if (random == null) {
            // Created on first use and kept for later keys.
            random = new SecureRandom();
        }
        byte[] keyBytes = new byte[keyLength];
        random.nextBytes(keyBytes);
        try {
            return new ARCFOURSecretKey(keyBytes);
        } catch (InvalidKeyException e) {
            return null;
        }
    }
}

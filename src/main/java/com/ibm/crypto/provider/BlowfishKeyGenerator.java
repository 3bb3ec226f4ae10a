/*
 * Generates random secret keys: the engineInit methods store an optional SecureRandom and a key
 * length, and engineGenerateKey fills a byte array of that length from the random source and wraps
 * it in a SecretKeySpec. If no init call supplied a random source, one is created on first key
 * generation and kept for later calls.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class BlowfishKeyGenerator extends KeyGeneratorSpi {

    private java.security.SecureRandom random = null;
    /**
     * Length in bytes, not bits: the default 16 gives a 128-bit key.
     */
    private int keySize = 16;

    public BlowfishKeyGenerator() {
        // Construction fails with SecurityException unless IBMJCE.isProviderClass accepts this
        // class.
        if (!(IBMJCE.isProviderClass(getClass())))
            throw new SecurityException(STRINGS[0]);
    }

    protected void engineInit(java.security.SecureRandom random) {
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params,
            java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Parameter specs are never accepted, whatever their type or value.
        throw new InvalidAlgorithmParameterException(STRINGS[1]);
    }

    protected void engineInit(int keysize, java.security.SecureRandom random) {
        // Accepts only whole-byte bit lengths from 32 to 448; for example 128 passes and becomes
        // 16 bytes, while 100 or 512 throws before any field changes.
        if (((keysize % 8) != 0) || (keysize < 32) || (keysize > 448)) {
            throw new InvalidParameterException(STRINGS[2]);
        }
        this.keySize = keysize / 8;
        engineInit(random);
    }

    protected SecretKey engineGenerateKey() {
        if (random == null) {
            try {
                // Tries the provider's named SecureRandom algorithm, falling back to the platform
                // default if it is not available.
                random = java.security.SecureRandom.getInstance(STRINGS[4]);
            } catch (java.security.NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }

        byte[] keyMaterial = new byte[keySize];
        random.nextBytes(keyMaterial);
        SecretKey result = new javax.crypto.spec.SecretKeySpec(keyMaterial,
                STRINGS[3]);
        return(result);
    }


    private static final String[] STRINGS;
    
    static {
        // Message strings are stored masked with a repeating five-value XOR key.
        final String[] c = new String[5];
        
        {
            final char[][] x = new char[5][];
        
            x[0] = "".toCharArray();
            x[1] = "".toCharArray();
            x[2] = "".toCharArray();
            x[3] = "".toCharArray();
            x[4] = "".toCharArray();

            final int[] mask = { 100, 110, 113, 109, 27 };
        
            // Each character at index i is XORed with mask[i % 5], so the sixth character reuses
            // mask[0].
            for (int b = 0; b < x.length; ++b) {
                char[] cc = x[b];
                for (int i = 0, len = cc.length; i < len; i++) {
                    cc[i] = (char)(cc[i] ^ mask[i % 5]);
                }
                c[b] = new String(cc).intern();
            }
        
        }
        
        STRINGS = c;
        
    }

}

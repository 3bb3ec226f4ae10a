/*
 * Adds key wrapping and unwrapping to a cipher SPI by reusing the subclass's engineDoFinal:
 * wrapping encrypts a key's encoded bytes, and unwrapping decrypts bytes and rebuilds a key object
 * of the requested kind. The cipher must already be initialised in the matching mode by the
 * subclass, since both paths call engineDoFinal directly. Public keys are rebuilt from X.509
 * encodings and private keys from PKCS#8 encodings through a KeyFactory looked up in the IBMJCE
 * provider first and in the installed providers second; secret keys are taken as raw bytes.
 */
package com.ibm.crypto.provider;

public abstract class CipherWithWrappingSpi extends javax.crypto.CipherSpi {

    /**
     * Declared final so every subclass wraps keys the same way.
     */
    protected final byte[] engineWrap(java.security.Key key)
            throws javax.crypto.IllegalBlockSizeException,
            java.security.InvalidKeyException {
        byte[] result = null;
        final byte[] encoded = key.getEncoded();
        try {
            // A key with no encoding has nothing to encrypt; this exception is not caught by the
            // handler below, which takes only BadPaddingException.
            if (encoded == null || encoded.length == 0)
                throw new java.security.InvalidKeyException(STRINGS[0]);
            // IllegalBlockSizeException from engineDoFinal is not caught here and reaches the
            // caller.
            result = engineDoFinal(encoded, 0, encoded.length);
        } catch (javax.crypto.BadPaddingException bpe) {
            // a padding failure leaves the result null
        }
        return result;
    }

    protected final java.security.Key engineUnwrap(
            byte[] wrappedKey, String algorithm, int keyType)
            throws java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException {
        byte[] decrypted = null;
        try {
            // Padding and block-size failures are both reported as InvalidKeyException, with no
            // message or cause.
            decrypted = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (javax.crypto.BadPaddingException bpe) {
            throw new java.security.InvalidKeyException();
        } catch (javax.crypto.IllegalBlockSizeException ibse) {
            throw new java.security.InvalidKeyException();
        }

        java.security.Key result = null;

        // Any keyType other than the three Cipher constants leaves result null.
        switch (keyType) {
        case javax.crypto.Cipher.PUBLIC_KEY:
            result = publicKey(decrypted, algorithm);
            break;
        case javax.crypto.Cipher.PRIVATE_KEY:
            result = privateKey(decrypted, algorithm);
            break;
        case javax.crypto.Cipher.SECRET_KEY:
            result = secretKey(decrypted, algorithm);
            break;
        }

        return result;
    }

    private final java.security.PublicKey publicKey(
            byte[] encodedKey, String algorithm)
    throws java.security.InvalidKeyException,
    java.security.NoSuchAlgorithmException {
        java.security.PublicKey result = null;
        try {
            // Only a NoSuchAlgorithmException from this IBMJCE lookup leads to the second lookup
            // across the installed providers.
            java.security.KeyFactory kf = java.security.KeyFactory.getInstance(
                    algorithm, IBMJCE.getInstance());
            java.security.spec.KeySpec pbks = new java.security.spec.X509EncodedKeySpec(encodedKey);
            result = kf.generatePublic(pbks);
        } catch (java.security.NoSuchAlgorithmException nsae) {
            try {
                java.security.KeyFactory kf = java.security.KeyFactory.getInstance(algorithm);
                java.security.spec.KeySpec pbks = new java.security.spec.X509EncodedKeySpec(encodedKey);
                result = kf.generatePublic(pbks);
            } catch (java.security.NoSuchAlgorithmException nsae2) {
                // Reached only when neither lookup knows the algorithm; the message joins two
                // fragments around the algorithm name.
                throw new java.security.NoSuchAlgorithmException(STRINGS[3] + algorithm + STRINGS[4]);
            } catch (java.security.spec.InvalidKeySpecException ikse) {
                throw new java.security.InvalidKeyException(ikse);
            }
        } catch (java.security.spec.InvalidKeySpecException ikse) {
            // Bytes the first factory cannot decode are reported as InvalidKeyException without
            // trying another provider.
            throw new java.security.InvalidKeyException(ikse);
        }

        return result;
    }

    private final java.security.PrivateKey privateKey(
            byte[] encodedKey, String algorithm)
    throws java.security.InvalidKeyException,
    java.security.NoSuchAlgorithmException {
        java.security.PrivateKey result = null;

        try {
            java.security.KeyFactory kf = java.security.KeyFactory.getInstance(
                    algorithm, IBMJCE.getInstance());
            // Same two-step lookup as publicKey, but the bytes are read as a PKCS#8 encoding.
            java.security.spec.KeySpec pbks = new java.security.spec.PKCS8EncodedKeySpec(encodedKey);
            result = kf.generatePrivate(pbks);
        } catch (java.security.NoSuchAlgorithmException nsae) {
            try {
                java.security.KeyFactory kf = java.security.KeyFactory.getInstance(algorithm);
                java.security.spec.KeySpec pbks = new java.security.spec.PKCS8EncodedKeySpec(encodedKey);
                result = kf.generatePrivate(pbks);
            } catch (java.security.NoSuchAlgorithmException nsae2) {
                throw new java.security.NoSuchAlgorithmException(STRINGS[2] + algorithm + STRINGS[1]);
            } catch (java.security.spec.InvalidKeySpecException ikse) {
                throw new java.security.InvalidKeyException(ikse);
            }
        } catch (java.security.spec.InvalidKeySpecException ikse) {
            throw new java.security.InvalidKeyException(ikse);
        }

        return result;
    }

    private final javax.crypto.SecretKey secretKey(
            byte[] encodedKey, String algorithm) {
                // No decoding: the decrypted bytes become the key material as they are.
                return new javax.crypto.spec.SecretKeySpec(encodedKey, algorithm);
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

            final int[] mask = { 100, 12, 80, 86, 92 };
        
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

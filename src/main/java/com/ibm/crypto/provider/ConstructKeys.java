/*
 * Rebuilds key objects from encoded bytes and an algorithm name, choosing the kind of key from a
 * Cipher key-type constant. Public keys are decoded as X.509 and private keys as PKCS#8 through a
 * KeyFactory from the IBMJCE provider, with the installed providers used only when IBMJCE does not
 * offer the algorithm. Secret keys take the bytes as raw key material. All methods are static and
 * share no state apart from the message strings.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** 
 *  Assorted static functions to create and return various types of keys.
 *
 */
final class ConstructKeys {
    
    static final PublicKey publicKey(byte[] encodedKey, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException {
        PublicKey result = null;
        try {
            // Only a NoSuchAlgorithmException from this IBMJCE lookup leads to the fallback below.
            KeyFactory kf = KeyFactory.getInstance(algorithm,
                    IBMJCE.getInstance());
            KeySpec pbks = new X509EncodedKeySpec(encodedKey);
            result = kf.generatePublic(pbks);
        } catch (NoSuchAlgorithmException nsae) {
            try {
                // Fallback: the most preferred installed provider that supports the algorithm is
                // used.
                KeyFactory kf = KeyFactory.getInstance(algorithm);
                KeySpec pbks = new X509EncodedKeySpec(encodedKey);
                result = kf.generatePublic(pbks);
            } catch (NoSuchAlgorithmException nsae2) {
                // Reached only when no provider knows the algorithm; the message joins two
                // fragments around the algorithm name.
                throw new NoSuchAlgorithmException(STRINGS[1] + algorithm + STRINGS[0]);
            } catch (InvalidKeySpecException ikse) {
                throw new InvalidKeyException(ikse);
            }
        } catch (InvalidKeySpecException ikse) {
            // Bytes the IBMJCE factory cannot decode are reported as InvalidKeyException without
            // trying another provider.
            throw new InvalidKeyException(ikse);
        }

        return result;
    }

    static final PrivateKey privateKey(byte[] encodedKey, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException {
        PrivateKey result = null;
        
        try {
            KeyFactory kf = KeyFactory.getInstance(algorithm,
                    IBMJCE.getInstance());
            // Reads the bytes as PKCS#8 rather than X.509; otherwise the steps match publicKey.
            KeySpec pbks = new PKCS8EncodedKeySpec(encodedKey);
            result = kf.generatePrivate(pbks);
        } catch (NoSuchAlgorithmException nsae) {
            try {
                KeyFactory kf = KeyFactory.getInstance(algorithm);
                KeySpec pbks = new PKCS8EncodedKeySpec(encodedKey);
                result = kf.generatePrivate(pbks);
            } catch (NoSuchAlgorithmException nsae2) {
                throw new NoSuchAlgorithmException(STRINGS[3] + algorithm + STRINGS[2]);
            } catch (InvalidKeySpecException ikse) {
                throw new InvalidKeyException(ikse);
            }
        } catch (InvalidKeySpecException ikse) {
            throw new InvalidKeyException(ikse);
        }

        return result;
    }

    static final SecretKey secretKey(byte[] encodedKey, String algorithm) {
        // The bytes are not parsed; they become the key material as they are.
        return new SecretKeySpec(encodedKey, algorithm);
    }

    static final Key keyFrom(byte[] encodedKey, String algorithm, int keyType)
    throws InvalidKeyException, NoSuchAlgorithmException {
        Key result = null;

        // Types other than PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY match no case, so null is
        // returned.
        switch (keyType) {
        case Cipher.PUBLIC_KEY:
            result = publicKey(encodedKey, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            result = privateKey(encodedKey, algorithm);
            break;
        case Cipher.SECRET_KEY:
            result = secretKey(encodedKey, algorithm);
            break;
        }

        return result;
    }


    /**
     * Message fragments used by this class for errors.
     */
    private static final String[] STRINGS;
    
    static {
        // Message strings are stored masked with a repeating five-value XOR key.
        final String[] c = new String[4];
        
        {
            final char[][] x = new char[4][];
        
            x[0] = "".toCharArray();
            x[1] = "".toCharArray();
            x[2] = "".toCharArray();
            x[3] = "".toCharArray();

            final int[] mask = { 115, 64, 53, 14, 45 };
        
            // Unmasking runs once at class load; character i of each string is XORed with mask[i %
            // 5], so the sixth character reuses mask[0].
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

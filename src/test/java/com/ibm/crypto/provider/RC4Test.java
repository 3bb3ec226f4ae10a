/*
 * Checks RC4 and the password-based key derivations against SunJCE. RC4 and ARCFOUR must give
 * SunJCE's ciphertext whether the input comes whole or in pieces. PKCS#12 key derivation feeding
 * RC4 must match SunJCE's PBEWithSHA1AndRC4_128, and PBKDF2 with HMAC-SHA256 must match SunJCE's
 * key factory. PBM parameters with an empty salt must be refused.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RC4Test {

    /**
     * 48 ASCII bytes, long enough to split into pieces of 7, 20 and 21 bytes.
     */
    private static final byte[] DATA = "RC4 data that spans more than one piece of input".getBytes();

    @Test
    void rc4MatchesSunJceArcfour() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 11, 12, 13}, "RC4");
        Cipher jdk = Cipher.getInstance("ARCFOUR", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key);
        // SunJCE's ARCFOUR under the same 13-byte key gives the reference ciphertext.
        byte[] expected = jdk.doFinal(DATA);
        for (String name : new String[] {"RC4", "ARCFOUR"}) {
            Cipher ours = Cipher.getInstance(name, IBMJCE.getInstance());
            ours.init(Cipher.ENCRYPT_MODE, key);
            assertArrayEquals(expected, ours.doFinal(DATA));
            ByteArrayOutputStream pieces = new ByteArrayOutputStream();
            // The piecewise run comes after a doFinal and must match expected, so doFinal has to
            // restart the keystream from the key.
            pieces.write(ours.update(DATA, 0, 7));
            pieces.write(ours.update(DATA, 7, 20));
            // The offsets 0, 7 and 27 with lengths 7, 20 and 21 cover all 48 bytes.
            pieces.write(ours.doFinal(DATA, 27, DATA.length - 27));
            assertArrayEquals(expected, pieces.toByteArray());
            ours.init(Cipher.DECRYPT_MODE, key);
            // RC4 XORs the same keystream both ways, so decrypting the expected ciphertext must
            // give the plain data.
            assertArrayEquals(DATA, ours.doFinal(expected));
        }
        Cipher c = Cipher.getInstance("RC4", IBMJCE.getInstance());
        // 257 bytes is over RC4's 256-byte maximum key length.
        assertThrows(InvalidKeyException.class, () -> c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[257], "RC4")));
    }

    @Test
    void pkcs12KeyDerivationMatchesSunJcePbeWithRc4() throws Exception {
        char[] password = "secret".toCharArray();
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        Cipher jdk = Cipher.getInstance("PBEWithSHA1AndRC4_128", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndRC4_128", "SunJCE")
            .generateSecret(new PBEKeySpec(password)), new PBEParameterSpec(salt, 1000));
        byte[] expected = jdk.doFinal(DATA);

        RC4 rc4 = new RC4();
        // ID byte 1 asks PKCS#12 for key material. With SHA-1, 1000 iterations and 16 bytes this
        // is the 128-bit RC4 key of PBEWithSHA1AndRC4_128, passed to the cipher engine without
        // parameters.
        rc4.engineInit(Cipher.ENCRYPT_MODE, new RC4SecretKey(PKCS12KeyDerivation.derive((byte) 1, "SHA-1", password, salt, 1000, 16)), null);
        assertArrayEquals(expected, rc4.engineDoFinal(DATA, 0, DATA.length));
        // more than one digest's worth of key material runs the I_j + B + 1 step
        byte[] longer = PKCS12KeyDerivation.derive((byte) 1, "SHA-1", password, salt, 3, 45);
        // 45 bytes needs three 20-byte SHA-1 blocks. The first 20 must equal a 20-byte derivation,
        // so later blocks must not change earlier ones.
        assertArrayEquals(PKCS12KeyDerivation.derive((byte) 1, "SHA-1", password, salt, 3, 20), java.util.Arrays.copyOf(longer, 20));
    }

    @Test
    void pbkdf2DerivesAsSunJceDoes() throws Exception {
        // 640 bits is 80 bytes, which takes three 32-byte HMAC-SHA256 blocks, the last one cut
        // short. The salt is 5 bytes and the iteration count is 100.
        PBEKeySpec spec = new PBEKeySpec("password".toCharArray(), new byte[] {5, 4, 3, 2, 1}, 100, 640);
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE").generateSecret(spec).getEncoded();
        PBKDF2Core factory = new PBKDF2Core("HmacSHA256") { };
        // The engine method is called directly on an anonymous subclass, bypassing the JCA
        // factory.
        assertArrayEquals(expected, factory.engineGenerateSecret(spec).getEncoded());
        assertThrows(java.security.spec.InvalidKeySpecException.class,
            () -> factory.engineGenerateSecret(new PBEKeySpec("password".toCharArray())));
    }

    @Test
    void pbmParametersRefuseAnEmptySalt() throws Exception {
        java.security.AlgorithmParameters p = java.security.AlgorithmParameters.getInstance("PBM", IBMJCE.getInstance());
        // A zero-length salt makes init fail.
        assertThrows(InvalidParameterSpecException.class, () -> p.init(new PBMParameterSpec(new byte[0], null, 1, null)));
    }
}

/*
 * Checks the key sizes that the provider's key generators accept and the keys they produce for
 * AES, DES, Blowfish and RC4/ARCFOUR. Each test gets a generator from the provider instance and
 * calls init again to change the size between keys. Sizes outside each algorithm's set must raise
 * InvalidParameterException, and parameter specs the generator does not take must raise
 * InvalidAlgorithmParameterException.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class KeyGeneratorTest {

    private static KeyGenerator generator(String name) throws Exception {
        // The provider object is passed directly, so no Security registration is needed.
        return KeyGenerator.getInstance(name, IBMJCE.getInstance());
    }

    @Test
    void aesKeysOfTheThreeSizes() throws Exception {
        KeyGenerator kg = generator("AES");
        for (int bits : new int[] {128, 192, 256}) {
            kg.init(bits);
            SecretKey key = kg.generateKey();
            assertEquals("AES", key.getAlgorithm());
            assertEquals("RAW", key.getFormat());
            // The encoded length must be the bit size divided by 8, for example 24 bytes for 192
            // bits.
            assertEquals(bits / 8, key.getEncoded().length);
        }
        // 64 is below every AES size and 130 is none of the three, and an IV spec is no
        // key-generation parameter.
        assertThrows(InvalidParameterException.class, () -> kg.init(64));
        assertThrows(InvalidParameterException.class, () -> kg.init(130));
        assertThrows(InvalidAlgorithmParameterException.class, () -> kg.init(new IvParameterSpec(new byte[16])));
    }

    @Test
    void desKeysHaveOddParityAndAreNotWeak() throws Exception {
        KeyGenerator kg = generator("DES");
        // 56 is the DES key size in bits, although the encoded key holds 8 bytes that include the
        // parity bits.
        kg.init(56, new SecureRandom());
        for (int n = 0; n < 20; n++) {
            SecretKey key = kg.generateKey();
            byte[] bytes = key.getEncoded();
            assertEquals("DES", key.getAlgorithm());
            assertEquals(8, bytes.length);
            assertFalse(DESKeySpec.isWeak(bytes, 0));
            for (byte b : bytes) {
                // Every byte must have an odd number of set bits. The & 0xff keeps sign extension
                // out: the byte -1 widened alone is an int with 32 bits set.
                assertEquals(1, Integer.bitCount(b & 0xff) % 2);
            }
        }
        // 64 is refused even though the generated key is 64 bits long.
        assertThrows(InvalidParameterException.class, () -> kg.init(64));
    }

    @Test
    void blowfishSizesInStepsOfEight() throws Exception {
        KeyGenerator kg = generator("Blowfish");
        kg.init(32);
        // Sizes run from 32 to 448 bits: 32 gives 4 bytes and 448 gives 56.
        assertEquals(4, kg.generateKey().getEncoded().length);
        kg.init(448);
        assertEquals(56, kg.generateKey().getEncoded().length);
        assertThrows(InvalidParameterException.class, () -> kg.init(24));
        assertThrows(InvalidParameterException.class, () -> kg.init(456));
        // 24 is below the range, 456 is above it, and 100 is not a multiple of 8.
        assertThrows(InvalidParameterException.class, () -> kg.init(100));
    }

    @Test
    void rc4AndArcfourKeysOfTheAskedLength() throws Exception {
        for (String name : new String[] {"RC4", "ARCFOUR"}) {
            KeyGenerator kg = generator(name);
            // Before any init, the generator gives 16-byte keys.
            assertEquals(16, kg.generateKey().getEncoded().length);
            kg.init(40);
            assertEquals(5, kg.generateKey().getEncoded().length);
            kg.init(2048);
            assertEquals(256, kg.generateKey().getEncoded().length);
            // Lengths 40 to 2048 bits pass, while 44 is not a multiple of 8 and 2056 is above the
            // top.
            assertThrows(InvalidParameterException.class, () -> kg.init(44));
            assertThrows(InvalidParameterException.class, () -> kg.init(2056));
            assertThrows(InvalidAlgorithmParameterException.class, () -> kg.init(new IvParameterSpec(new byte[8])));
        }
    }
}

/*
 * Checks GhashMD against test case 4 of the GCM specification. The expected GHASH is recovered
 * from the published tag with SunJCE's AES, and the hash subkey H is made the same way. setupH
 * must be called before any update. The padded AAD, ciphertext and length block are then fed in
 * uneven pieces.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class GhashMDTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /** GHASH of the GCM specification's test case 4: the tag XOR E(K, Y0), computed with SunJCE's AES. */
    private static byte[] expected(byte[] key, String iv, String tag) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // For a 96-bit IV, Y0 is the IV followed by a 32-bit counter of 1, which makes one 16-byte
        // block.
        byte[] y0 = aes.doFinal(hex(iv + "00000001"));
        byte[] t = hex(tag);
        // XOR is its own inverse, so XORing E(K, Y0) back into the tag leaves the GHASH value.
        for (int i = 0; i < 16; i++) {
            t[i] ^= y0[i];
        }
        return t;
    }

    private static byte[] h(byte[] key) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // GCM defines the hash subkey H as the encryption of one zero block under the key.
        return aes.doFinal(new byte[16]);
    }

    @Test
    void ghashOfTestCaseFourOverPartialUpdates() throws Exception {
        byte[] key = hex("feffe9928665731c6d6a8f9467308308");
        byte[] aad = hex("feedfacedeadbeeffeedfacedeadbeefabaddad2");
        byte[] c = hex("42831ec2217774244b7221b784d0d49ce3aa212f2c02a4e035c17e2329aca12e"
                + "21d514b25466931c7d8f6a5aac84aa051ba30b396a0aac973d58e091");
        GhashMD g = new GhashMD();
        g.setupH(h(key));
        // 112 bytes is the 20-byte AAD padded to 32, plus the 60-byte ciphertext padded to 64,
        // plus the 16-byte length block.
        byte[] block = new byte[112];
        System.arraycopy(aad, 0, block, 0, aad.length);
        System.arraycopy(c, 0, block, 32, c.length);
        // The lengths are in bits: the 20 AAD bytes give 160 (0xa0), and the 60 ciphertext bytes
        // give 480 (0x1e0).
        System.arraycopy(hex("00000000000000a000000000000001e0"), 0, block, 96, 16);
        // Splitting the input at 7 bytes, then one single byte, then the rest makes the digest
        // carry a partial block across calls and through the one-byte update.
        g.engineUpdate(block, 0, 7);
        g.engineUpdate(block[7]);
        g.engineUpdate(block, 8, block.length - 8);
        assertArrayEquals(expected(key, "cafebabefacedbaddecaf888", "5b8ba4e65bcd4c7e7fda39e0f8c39ba5"), g.engineDigest());
    }
}

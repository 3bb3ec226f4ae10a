/*
 * Checks the IBMJCE DES and triple DES ciphers against SunJCE output for ECB and CBC, with and
 * without PKCS#5 padding, both in one call and fed in pieces. It also exercises key wrapping, IV
 * generation and the refusal of bad keys, IVs, block lengths, buffers and padding. Each test
 * builds its own Cipher objects. The only shared state is the provider registration in the static
 * block and the fixed IV.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class DESCipherTest {

    private static final byte[] IV = {1, 2, 3, 4, 5, 6, 7, 8};

    static {
        // Registers the provider so Cipher.getInstance can find it by the name IBMJCE.
        Security.addProvider(IBMJCE.getInstance());
    }

    /**
     * Deterministic test bytes: byte i is i*31 + seed, truncated to a byte, so bytes(3, 5) gives
     * 5, 36, 67.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    private static Cipher init(Cipher c, int mode, SecretKey key, boolean cbc) throws Exception {
        if (cbc) {
            c.init(mode, key, new IvParameterSpec(IV));
        } else {
            c.init(mode, key);
        }
        return c;
    }

    /** Encrypts in pieces of the given size through update, then doFinal. */
    private static byte[] inPieces(Cipher c, byte[] data, int piece) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int off = 0;
        // The loop stops while at least one byte is left, so doFinal always gets the tail. 37
        // bytes in pieces of 5 make seven updates and a doFinal of 2 bytes; 40 bytes in pieces of
        // 8 make four updates and a doFinal of 8.
        for (; off + piece < data.length; off += piece) {
            byte[] part = c.update(data, off, piece);
            // update returns null when the input so far does not complete a block that can be
            // output.
            if (part != null) {
                out.write(part);
            }
        }
        out.write(c.doFinal(data, off, data.length - off));
        return out.toByteArray();
    }

    @Test
    void desAndDesedeMatchSunJce() throws Exception {
        String[][] algorithms = {{"DES", "8"}, {"DESede", "24"}, {"TripleDES", "24"}};
        for (String[] alg : algorithms) {
            // TripleDES is tested as an alias; its 24-byte key still uses the algorithm name
            // DESede.
            SecretKey key = new SecretKeySpec(bytes(Integer.parseInt(alg[1]), 5), alg[0].equals("DES") ? "DES" : "DESede");
            for (String mode : new String[] {"ECB", "CBC"}) {
                for (String padding : new String[] {"PKCS5Padding", "NoPadding"}) {
                    String t = alg[0] + "/" + mode + "/" + padding;
                    // NoPadding needs whole 8-byte blocks, so it gets 40 bytes; 37 bytes makes the
                    // padding fill out the last block.
                    byte[] data = bytes(padding.equals("NoPadding") ? 40 : 37, 9);
                    boolean cbc = mode.equals("CBC");
                    byte[] expected = init(Cipher.getInstance(t, "SunJCE"), Cipher.ENCRYPT_MODE, key, cbc).doFinal(data);
                    Cipher ours = init(Cipher.getInstance(t, "IBMJCE"), Cipher.ENCRYPT_MODE, key, cbc);
                    assertArrayEquals(expected, ours.doFinal(data), t);
                    // Reusing the cipher relies on doFinal returning it to its state after init,
                    // so CBC restarts from the same IV and the output equals the one-call result.
                    assertArrayEquals(expected, inPieces(ours, data, 5), t + " in pieces");
                    Cipher back = init(Cipher.getInstance(t, "IBMJCE"), Cipher.DECRYPT_MODE, key, cbc);
                    assertArrayEquals(data, back.doFinal(expected), t);
                    assertArrayEquals(data, inPieces(back, expected, 8), t + " in pieces");
                }
            }
        }
    }

    @Test
    void wrapsAndUnwrapsASecretKey() throws Exception {
        SecretKey kek = new SecretKeySpec(bytes(24, 3), "DESede");
        SecretKey aes = new SecretKeySpec(bytes(16, 77), "AES");
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding", "IBMJCE");
        c.init(Cipher.WRAP_MODE, kek, new IvParameterSpec(IV));
        byte[] wrapped = c.wrap(aes);
        c.init(Cipher.UNWRAP_MODE, kek, new IvParameterSpec(IV));
        SecretKey back = (SecretKey) c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertEquals("AES", back.getAlgorithm());
        assertArrayEquals(aes.getEncoded(), back.getEncoded());
        // The unwrapped bytes are an AES key, so asking for a public or private RSA key from them
        // must fail.
        assertThrows(InvalidKeyException.class, () -> c.unwrap(wrapped, "RSA", Cipher.PUBLIC_KEY));
        assertThrows(InvalidKeyException.class, () -> c.unwrap(wrapped, "RSA", Cipher.PRIVATE_KEY));
    }

    @Test
    void encryptingInCbcWithoutIvMakesOne() throws Exception {
        SecretKey key = new SecretKeySpec(bytes(8, 1), "DES");
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding", "IBMJCE");
        // CBC encryption without an IV must make an 8-byte one; SunJCE decrypting with it shows it
        // is the IV actually used.
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = c.getIV();
        assertEquals(8, iv.length);
        byte[] ct = c.doFinal(bytes(20, 0));
        Cipher jdk = Cipher.getInstance("DES/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        assertArrayEquals(bytes(20, 0), jdk.doFinal(ct));
    }

    @Test
    void wrongKeysIvsBlocksAndPaddingAreRefused() throws Exception {
        Cipher ede = Cipher.getInstance("DESede/ECB/PKCS5Padding", "IBMJCE");
        assertThrows(InvalidKeyException.class, () -> ede.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(8, 0), "DESede")));
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding", "IBMJCE");
        SecretKey key = new SecretKeySpec(bytes(8, 0), "DES");
        // CBC decryption cannot make up an IV, so init without one fails.
        assertThrows(InvalidKeyException.class, () -> des.init(Cipher.DECRYPT_MODE, key));
        assertThrows(InvalidAlgorithmParameterException.class, () -> des.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16])));
        des.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
        assertThrows(IllegalBlockSizeException.class, () -> des.doFinal(bytes(12, 0)));

        des.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
        byte[] data = bytes(24, 4);
        // The 8-byte buffer is too small for 16 bytes of output; the later match with SunJCE shows
        // the failed update consumed no input.
        assertThrows(ShortBufferException.class, () -> des.update(data, 0, 16, new byte[8]));
        byte[] out = new byte[24];
        des.update(data, 0, 16, out);
        des.doFinal(data, 16, 8, out, 16);
        Cipher jdk = Cipher.getInstance("DES/CBC/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
        assertArrayEquals(jdk.doFinal(data), out);

        Cipher padded = Cipher.getInstance("DES/ECB/PKCS5Padding", "IBMJCE");
        padded.init(Cipher.DECRYPT_MODE, key);
        assertThrows(IllegalBlockSizeException.class, () -> padded.doFinal(bytes(12, 0)));
        Cipher raw = Cipher.getInstance("DES/ECB/NoPadding", "SunJCE");
        raw.init(Cipher.ENCRYPT_MODE, key);
        // The plaintext block ends in 9, which is not a valid PKCS#5 pad value for an 8-byte
        // block, so decrypting it with padding must fail.
        byte[] badPadding = raw.doFinal(new byte[] {1, 2, 3, 4, 5, 6, 7, 9});
        assertThrows(BadPaddingException.class, () -> padded.doFinal(badPadding));
        // OFB mode is not offered for DES by this provider.
        assertThrows(java.security.NoSuchAlgorithmException.class, () -> Cipher.getInstance("DES/OFB/NoPadding", "IBMJCE"));
    }
}

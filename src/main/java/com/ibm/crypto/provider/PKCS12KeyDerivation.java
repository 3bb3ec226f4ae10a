package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * PKCS#12 key derivation (RFC 7292, appendix B.2).
 */
final class PKCS12KeyDerivation {

    private PKCS12KeyDerivation() {
    }

    /**
     * Derives key material.
     *
     * @param id the purpose: 1 key material, 2 IV, 3 MAC key
     * @param digest the hash function's name
     * @param password the password; it is used as a BMPString with its two-byte terminator
     * @param length the number of bytes wanted
     */
    static byte[] derive(byte id, String digest, char[] password, byte[] salt, int iterations, int length)
        throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(digest);
        int u = md.getDigestLength();
        int v = u > 32 ? 128 : 64;

        ByteBuffer bmp = StandardCharsets.UTF_16BE.encode(CharBuffer.wrap(password));
        byte[] pass = Arrays.copyOf(Arrays.copyOf(bmp.array(), bmp.limit()), bmp.limit() + 2);
        byte[] s = fill(salt, v);
        byte[] p = fill(pass, v);
        byte[] i = new byte[s.length + p.length];
        System.arraycopy(s, 0, i, 0, s.length);
        System.arraycopy(p, 0, i, s.length, p.length);

        byte[] d = new byte[v];
        Arrays.fill(d, id);
        byte[] result = new byte[length];
        for (int done = 0; done < length; done += u) {
            md.update(d);
            md.update(i);
            byte[] hash = md.digest();
            for (int r = 1; r < iterations; r++) {
                hash = md.digest(hash);
            }
            System.arraycopy(hash, 0, result, done, Math.min(u, length - done));
            if (done + u < length) {
                byte[] bBlock = fill(hash, v);
                for (int j = 0; j < i.length; j += v) {
                    byte[] sum = ByteAdder.add(v, Arrays.copyOfRange(i, j, j + v), bBlock, new byte[] {1});
                    System.arraycopy(sum, 0, i, j, v);
                }
            }
        }
        return result;
    }

    /** The data repeated to a multiple of v bytes, v * ceil(length / v) in all. */
    private static byte[] fill(byte[] data, int v) {
        byte[] out = new byte[v * ((data.length + v - 1) / v)];
        for (int n = 0; n < out.length; n++) {
            out[n] = data[n % data.length];
        }
        return out;
    }
}

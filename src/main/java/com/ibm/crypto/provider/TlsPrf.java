package com.ibm.crypto.provider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The pseudo-random functions of SSLv3 and TLS: the SSLv3 salts, the TLS 1.0/1.1 PRF over MD5 and
 * SHA-1, and the TLS 1.2 PRF over a named hash, with HMAC (RFC 2104) built on the hash.
 */
final class TlsPrf {

    /** The SSLv3 master secret salts "A", "BB", "CCC". */
    static final byte[][] SSL3_SALTS = {
        "A".getBytes(StandardCharsets.US_ASCII),
        "BB".getBytes(StandardCharsets.US_ASCII),
        "CCC".getBytes(StandardCharsets.US_ASCII),
    };

    /** The "master secret" label. */
    static final byte[] MASTER_SECRET_LABEL = "master secret".getBytes(StandardCharsets.US_ASCII);

    private TlsPrf() {
    }

    /** The seed: the client random, then the server random. */
    static byte[] concat(byte[] clientRandom, byte[] serverRandom) {
        byte[] seed = Arrays.copyOf(clientRandom, clientRandom.length + serverRandom.length);
        System.arraycopy(serverRandom, 0, seed, clientRandom.length, serverRandom.length);
        return seed;
    }

    /** The TLS 1.0 and 1.1 PRF: P_MD5 over the secret's first half XOR P_SHA-1 over its second half. */
    static byte[] prf(byte[] secret, byte[] label, byte[] seed, int length) throws NoSuchAlgorithmException {
        int half = (secret.length + 1) / 2;
        byte[] s1 = Arrays.copyOf(secret, half);
        byte[] s2 = Arrays.copyOfRange(secret, secret.length - half, secret.length);
        byte[] labelAndSeed = concat(label, seed);
        byte[] result = expand(MessageDigest.getInstance("MD5"), 64, s1, labelAndSeed, length);
        byte[] sha = expand(MessageDigest.getInstance("SHA-1"), 64, s2, labelAndSeed, length);
        for (int i = 0; i < length; i++) {
            result[i] ^= sha[i];
        }
        return result;
    }

    /** The TLS 1.2 PRF, P_hash over the named hash of the given output length and block size. */
    static byte[] prf(byte[] secret, byte[] label, byte[] seed, int length, String prfHashAlg, int prfHashLength,
            int prfBlockSize) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(prfHashAlg);
        if (md.getDigestLength() != prfHashLength) {
            throw new NoSuchAlgorithmException(prfHashAlg + " does not give " + prfHashLength + " bytes");
        }
        return expand(md, prfBlockSize, secret, concat(label, seed), length);
    }

    /** P_hash(secret, seed): HMAC(secret, A(i) + seed) for A(0) = seed, A(i) = HMAC(secret, A(i-1)). */
    private static byte[] expand(MessageDigest md, int blockSize, byte[] secret, byte[] seed, int length) {
        byte[] key = secret.length > blockSize ? md.digest(secret) : secret;
        byte[] ipad = new byte[blockSize];
        byte[] opad = new byte[blockSize];
        for (int i = 0; i < blockSize; i++) {
            byte k = i < key.length ? key[i] : 0;
            ipad[i] = (byte) (k ^ 0x36);
            opad[i] = (byte) (k ^ 0x5c);
        }
        byte[] result = new byte[length];
        byte[] ai = seed;
        for (int done = 0; done < length; ) {
            ai = hmac(md, ipad, opad, ai, null);
            byte[] out = hmac(md, ipad, opad, ai, seed);
            int n = Math.min(out.length, length - done);
            System.arraycopy(out, 0, result, done, n);
            done += n;
        }
        return result;
    }

    private static byte[] hmac(MessageDigest md, byte[] ipad, byte[] opad, byte[] data, byte[] more) {
        md.update(ipad);
        md.update(data);
        if (more != null) {
            md.update(more);
        }
        byte[] inner = md.digest();
        md.update(opad);
        return md.digest(inner);
    }
}

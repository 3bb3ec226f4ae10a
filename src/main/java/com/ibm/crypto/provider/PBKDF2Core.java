/*
 * Implements PBKDF2 as a SecretKeyFactorySpi. engineGenerateSecret checks the PBEKeySpec, encodes
 * the password as UTF-8, keys a Mac of the prf algorithm with those bytes through PasswordKey, and
 * lets derive build the output block by block. Each nested subclass only fixes the prf name, which
 * is both the Mac it requests and the suffix of the result key's algorithm. engineGetKeySpec and
 * engineTranslateKey accept only keys whose algorithm matches that name.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 (RFC 8018): a PBEKeySpec in, the derived key out, with the HMAC that the subclass names as
 * its pseudo-random function.
 */
abstract class PBKDF2Core extends SecretKeyFactorySpi {

    /**
     * Used both as the Mac.getInstance name and as the PasswordKey algorithm.
     */
    private final String prf;

    PBKDF2Core(String prf) {
        this.prf = prf;
    }

    private String algorithm() {
        // For a prf of "HmacSHA256" this gives "PBKDF2WithHmacSHA256", compared case-insensitively
        // when keys come back in.
        return "PBKDF2With" + prf;
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof PBEKeySpec)) {
            throw new InvalidKeySpecException("Only PBEKeySpec is accepted");
        }
        PBEKeySpec spec = (PBEKeySpec) keySpec;
        // Key length is in bits and must be a positive multiple of 8: 256 gives 32 bytes, 100 is
        // rejected. A null salt is rejected, but an empty salt passes.
        if (spec.getSalt() == null || spec.getIterationCount() <= 0 || spec.getKeyLength() <= 0
            || spec.getKeyLength() % 8 != 0) {
            throw new InvalidKeySpecException("Salt, iteration count and key length in bytes are required");
        }
        // The encoder's backing array can be longer than its content, so copyOf trims it to
        // limit(); without that, trailing bytes would become part of the HMAC key.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(spec.getPassword()));
        byte[] password = Arrays.copyOf(encoded.array(), encoded.limit());
        try {
            Mac mac = Mac.getInstance(prf);
            mac.init(new PasswordKey(password, prf));
            // spec.getKeyLength() / 8 turns bits into bytes, e.g. 256 bits -> 32.
            byte[] derived = derive(mac, spec.getSalt(), spec.getIterationCount(), spec.getKeyLength() / 8);
            return new SecretKeySpec(derived, algorithm());
        } catch (GeneralSecurityException e) {
            // Covers a missing Mac algorithm and a rejected key alike.
            throw new InvalidKeySpecException(e.getMessage(), e);
        } finally {
            // Clears the UTF-8 password bytes on both success and failure; PasswordKey holds this
            // same array, so its bytes are cleared as well.
            Arrays.fill(password, (byte) 0);
        }
    }

    private static byte[] derive(Mac mac, byte[] salt, int iterations, int length) {
        // h is the MAC output length. For example, with h = 32 and length = 40, the loop runs
        // twice: block 1 fills bytes 0-31 and block 2 adds its first 8 bytes.
        int h = mac.getMacLength();
        byte[] result = new byte[length];
        for (int block = 1, done = 0; done < length; block++, done += h) {
            mac.update(salt);
            // The block index as a 4-byte big-endian integer, starting at 1.
            mac.update(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            // U1 = HMAC(password, salt || index); doFinal also resets the Mac with its key kept,
            // so the next call starts clean.
            byte[] u = mac.doFinal();
            byte[] t = u.clone();
            // Each further round hashes the previous U and XORs it into T; with an iteration count
            // of 1 the block is just U1.
            for (int r = 1; r < iterations; r++) {
                u = mac.doFinal(u);
                for (int n = 0; n < h; n++) {
                    t[n] ^= u[n];
                }
            }
            // The last block is cut to the bytes still missing.
            System.arraycopy(t, 0, result, done, Math.min(h, length - done));
        }
        return result;
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        // keySpec must be SecretKeySpec or one of its supertypes; the returned spec gets the key's
        // encoded bytes under the key's own algorithm name.
        if (key != null && algorithm().equalsIgnoreCase(key.getAlgorithm()) && keySpec != null
            && keySpec.isAssignableFrom(SecretKeySpec.class)) {
            return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
        }
        throw new InvalidKeySpecException("Unsupported key or key spec");
    }

    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        // Only RAW keys of the matching algorithm are rebuilt as a SecretKeySpec; anything else,
        // including null, is rejected.
        if (key != null && algorithm().equalsIgnoreCase(key.getAlgorithm()) && "RAW".equalsIgnoreCase(key.getFormat())) {
            return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
        }
        throw new InvalidKeyException("Not a " + algorithm() + " key");
    }

    /** The password bytes as the HMAC key; unlike SecretKeySpec it may be empty. */
    private static final class PasswordKey implements SecretKey {

        static final long serialVersionUID = 1L;

        private final byte[] bytes;
        private final String algorithm;

        PasswordKey(byte[] bytes, String algorithm) {
            // The array is stored without copying, so the caller still owns it, while getEncoded
            // hands out clones.
            this.bytes = bytes;
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public String getFormat() {
            return "RAW";
        }

        public byte[] getEncoded() {
            return bytes.clone();
        }
    }

    /**
     * Each nested class fixes its prf through algorithmName, which the static initializer sets
     * before any instance can be built.
     */
    public static final class HmacSHA1 extends PBKDF2Core
    {

        public HmacSHA1()
        {
            super(algorithmName);
        }

        private static final String algorithmName;

        static 
        {
            // Each char is XORed with one of five masks chosen by position mod 5, and the result
            // is interned.
            char chars[] = "".toCharArray();
            int i = chars.length;
            for(int j = 0; j < i; j++)
            {
                switch(j % 5)
                {
                case 0: // '\0'
                    chars[j] = (char)(chars[j] ^ 0x50);
                    break;

                case 1: // '\001'
                    chars[j] = (char)(chars[j] ^ 0x57);
                    break;

                case 2: // '\002'
                    chars[j] = (char)(chars[j] ^ 0x26);
                    break;

                case 3: // '\003'
                    chars[j] = (char)(chars[j] ^ 0x3d);
                    break;

                case 4: // '\004'
                    chars[j] = (char)(chars[j] ^ 0x78);
                    break;
                }
            }

            algorithmName = (new String(chars)).intern();
        }
    }

    /**
     * Follows the same pattern as HmacSHA1, with its own five masks.
     */
    public static final class HmacSHA224 extends PBKDF2Core
    {

        public HmacSHA224()
        {
            super(algorithmName);
        }

        private static final String algorithmName;

        static 
        {
            char chars[] = "".toCharArray();
            int i = chars.length;
            for(int j = 0; j < i; j++)
            {
                switch(j % 5)
                {
                case 0: // '\0'
                    chars[j] = (char)(chars[j] ^ 0x1e);
                    break;

                case 1: // '\001'
                    chars[j] = (char)(chars[j] ^ 0x66);
                    break;

                case 2: // '\002'
                    chars[j] = (char)(chars[j] ^ 0x4a);
                    break;

                case 3: // '\003'
                    chars[j] = (char)(chars[j] ^ 0x4a);
                    break;

                case 4: // '\004'
                    chars[j] = (char)(chars[j] ^ 0x7b);
                    break;
                }
            }

            algorithmName = (new String(chars)).intern();
        }
    }

    /**
     * Follows the same pattern as HmacSHA1, with its own five masks.
     */
    public static final class HmacSHA256 extends PBKDF2Core
    {

        public HmacSHA256()
        {
            super(algorithmName);
        }

        private static final String algorithmName;

        static 
        {
            char chars[] = "".toCharArray();
            int i = chars.length;
            for(int j = 0; j < i; j++)
            {
                switch(j % 5)
                {
                case 0: // '\0'
                    chars[j] = (char)(chars[j] ^ 0x6a);
                    break;

                case 1: // '\001'
                    chars[j] = (char)(chars[j] ^ 0x36);
                    break;

                case 2: // '\002'
                    chars[j] = (char)(chars[j] ^ 0x69);
                    break;

                case 3: // '\003'
                    chars[j] = (char)(chars[j] ^ 1);
                    break;

                case 4: // '\004'
                    chars[j] = (char)(chars[j] ^ 0x57);
                    break;
                }
            }

            algorithmName = (new String(chars)).intern();
        }
    }

    /**
     * Follows the same pattern as HmacSHA1, with its own five masks.
     */
    public static final class HmacSHA384 extends PBKDF2Core
    {

        public HmacSHA384()
        {
            super(algorithmName);
        }

        private static final String algorithmName;

        static 
        {
            char chars[] = "".toCharArray();
            int i = chars.length;
            for(int j = 0; j < i; j++)
            {
                switch(j % 5)
                {
                case 0: // '\0'
                    chars[j] = (char)(chars[j] ^ 0x46);
                    break;

                case 1: // '\001'
                    chars[j] = (char)(chars[j] ^ 0x5a);
                    break;

                case 2: // '\002'
                    chars[j] = (char)(chars[j] ^ 0x7c);
                    break;

                case 3: // '\003'
                    chars[j] = (char)(chars[j] ^ 0x14);
                    break;

                case 4: // '\004'
                    chars[j] = (char)(chars[j] ^ 0x22);
                    break;
                }
            }

            algorithmName = (new String(chars)).intern();
        }
    }

    /**
     * Follows the same pattern as HmacSHA1, with its own five masks.
     */
    public static final class HmacSHA512 extends PBKDF2Core
    {

        public HmacSHA512()
        {
            super(algorithmName);
        }

        private static final String algorithmName;

        static 
        {
            char chars[] = "".toCharArray();
            int i = chars.length;
            for(int j = 0; j < i; j++)
            {
                switch(j % 5)
                {
                case 0: // '\0'
                    chars[j] = (char)(chars[j] ^ 0x29);
                    break;

                case 1: // '\001'
                    chars[j] = (char)(chars[j] ^ 0x47);
                    break;

                case 2: // '\002'
                    chars[j] = (char)(chars[j] ^ 0x69);
                    break;

                case 3: // '\003'
                    chars[j] = (char)(chars[j] ^ 0x60);
                    break;

                case 4: // '\004'
                    chars[j] = (char)(chars[j] ^ 0x5c);
                    break;
                }
            }

            algorithmName = (new String(chars)).intern();
        }
    }
}

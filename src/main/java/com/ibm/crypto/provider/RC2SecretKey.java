/*
 * Wraps raw key bytes as a SecretKey, keeping at most 128 bytes taken from an offset in the
 * caller's array. getAlgorithm and getFormat return fixed entries of a strings table, which a
 * static initializer fills before any instance exists. getEncoded returns a copy of the stored
 * bytes, so a key never exposes its own array.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class RC2SecretKey implements SecretKey {
    /**
     * Fixed serialization identifier, needed because SecretKey is Serializable. Changing it stops
     * previously serialized keys from being read back.
     */
    static final long serialVersionUID = 6747031219036560126L;
    private byte[] key;
    private static final String[] strings;

    // Decodes the obfuscated message strings.
    static {
        String[] decoded = new String[3];
        String[] current = decoded;
        int index = 0;
        String input = "";
        int state = -1;
        while (true) {
            int stage = state;
            char[] chars = input.toCharArray();
            int length = chars.length;
            char[] data = chars;
            // Each character is XORed with one of five masks chosen by its position modulo 5, and
            // the result is interned so equal text shares one String instance.
            for (int j = 0; length > j; j++) {
                char[] buf = data;
                int pos = j;
                char ch = buf[pos];
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 93;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    default:
                        mask = 49;
                        break;
                }
                buf[pos] = (char) (ch ^ mask);
            }
            String result = new String(data).intern();
            // The first pass (state -1) fills slot 0, state 0 fills slot 1, and state 1 fills slot
            // 2 and publishes the array, so three passes fill all slots in order.
            switch (stage) {
                case 0:
                    current[index] = result;
                    current = decoded;
                    index = 2;
                    input = "";
                    state = 1;
                    continue;
                case 1:
                    current[index] = result;
                    strings = decoded;
                    break;
                default:
                    current[index] = result;
                    current = decoded;
                    index = 1;
                    input = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }

    public byte[] getEncoded() {
        // A copy is returned so callers cannot alter the key held here.
        return this.key.clone();
    }

    public String getAlgorithm() {
        return strings[0];
    }

    public String getFormat() {
        return strings[1];
    }

    public RC2SecretKey(byte[] k) throws InvalidKeyException {
        this(k, 0);
    }

    public RC2SecretKey(byte[] k, int offset) throws InvalidKeyException {
        // At least one byte must remain from the offset onward. A null array and an offset at or
        // past the end both get the message in strings[2].
        if (k == null || k.length - offset < 1) {
            throw new InvalidKeyException(strings[2]);
        }
        int size;
        // Longer input is clamped rather than rejected. A 200-byte array with offset 10 has 190
        // bytes available, so only k[10] through k[137] are kept.
        if (k.length - offset > 128) {
            size = 128;
        } else {
            size = k.length - offset;
        }
        this.key = new byte[size];
        System.arraycopy(k, offset, this.key, 0, size);
    }
}

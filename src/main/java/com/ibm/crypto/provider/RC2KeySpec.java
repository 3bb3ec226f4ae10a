/*
 * Holds key bytes as a KeySpec. The constructors check a caller's array and copy everything from
 * an offset to its end into a private array, and getKey hands out a fresh copy on each call. The
 * exception messages come from a three-entry strings table, which the static initializer fills
 * before any constructor can run.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class RC2KeySpec implements KeySpec {
    private byte[] key;
    /**
     * Three exception messages indexed 0 to 2, filled once when the class is initialized.
     */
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
            // Each character is XORed with one of five masks chosen by its position modulo 5, so
            // the mask pattern repeats every five characters.
            for (int j = 0; length > j; j++) {
                char[] buf = data;
                int pos = j;
                char ch = buf[pos];
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 120;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                buf[pos] = (char) (ch ^ mask);
            }
            String result = new String(data).intern();
            // Each pass stores its result in slot index and then picks the next slot. The first
            // pass (state -1) takes the default branch and fills slot 0, state 0 fills slot 1, and
            // state 1 fills slot 2 and publishes the array, so three passes fill every slot.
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

    public byte[] getKey() {
        // Returns a copy, so a caller cannot change the bytes this spec holds.
        return key.clone();
    }

    public RC2KeySpec(byte[] k) throws InvalidKeyException {
        // Offset 0 keeps the whole array.
        this(k, 0);
    }

    public RC2KeySpec(byte[] k, int offset) throws InvalidKeyException {
        if (k == null) {
            throw new InvalidKeyException(strings[0]);
        } else if (k.length == 0) {
            throw new InvalidKeyException(strings[1]);
        } else if (k.length - offset <= 0) {
            // Reached when the offset is at or past the end of the array, which would leave no key
            // bytes.
            throw new InvalidKeyException(strings[2]);
        } else {
            // Copies k[offset..end). For example, a 16-byte array with offset 4 gives a 12-byte
            // key holding k[4] through k[15].
            this.key = new byte[(k.length - offset)];
            System.arraycopy(k, offset, this.key, 0, k.length - offset);
        }
    }
}

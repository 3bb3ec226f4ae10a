/*
 * Converts between key specifications and RC2SecretKey objects for the JCA SecretKeyFactory
 * framework. engineGenerateSecret and engineTranslateKey both finish in the RC2SecretKey
 * constructor, so its 128-byte clamping and its rejection of empty input apply to every key this
 * factory produces. engineGetKeySpec goes the other way, wrapping a key's encoded bytes in a spec
 * class the caller asks for. Every message, algorithm name, format name and class name it uses is
 * an entry of a fifteen-entry strings table filled by the static initializer, so reordering that
 * table changes which text each check uses.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC2SecretKeyFactory extends SecretKeyFactorySpi {
    /**
     * Fifteen entries indexed 0 to 14. They serve as exception messages, as names compared against
     * a key's algorithm and format, and as class names passed to Class.forName.
     */
    private static final String[] strings;

    // Decodes the obfuscated message strings.
    static {
        String[] decoded = new String[15];
        String[] current = decoded;
        int index = 0;
        String input = "";
        int state = -1;
        while (true) {
            int stage = state;
            char[] chars = input.toCharArray();
            int length = chars.length;
            char[] data = chars;
            // Each character is XORed with one of five masks chosen by its position modulo 5; the
            // cycle restarts every five characters.
            for (int j = 0; length > j; j++) {
                char[] buf = data;
                int pos = j;
                char ch = buf[pos];
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 34;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    default:
                        mask = 6;
                        break;
                }
                buf[pos] = (char) (ch ^ mask);
            }
            String result = new String(data).intern();
            // The passes walk a chain of states. The first pass (state -1) fills slot 0, and each
            // state n from 0 to 12 fills slot n+1 and moves to state n+1. State 13 fills slot 14
            // and publishes the array, so fifteen passes fill every slot in order.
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
                    current = decoded;
                    index = 3;
                    input = "";
                    state = 2;
                    continue;
                case 2:
                    current[index] = result;
                    current = decoded;
                    index = 4;
                    input = "";
                    state = 3;
                    continue;
                case 3:
                    current[index] = result;
                    current = decoded;
                    index = 5;
                    input = "";
                    state = 4;
                    continue;
                case 4:
                    current[index] = result;
                    current = decoded;
                    index = 6;
                    input = "";
                    state = 5;
                    continue;
                case 5:
                    current[index] = result;
                    current = decoded;
                    index = 7;
                    input = "";
                    state = 6;
                    continue;
                case 6:
                    current[index] = result;
                    current = decoded;
                    index = 8;
                    input = "";
                    state = 7;
                    continue;
                case 7:
                    current[index] = result;
                    current = decoded;
                    index = 9;
                    input = "";
                    state = 8;
                    continue;
                case 8:
                    current[index] = result;
                    current = decoded;
                    index = 10;
                    input = "";
                    state = 9;
                    continue;
                case 9:
                    current[index] = result;
                    current = decoded;
                    index = 11;
                    input = "";
                    state = 10;
                    continue;
                case 10:
                    current[index] = result;
                    current = decoded;
                    index = 12;
                    input = "";
                    state = 11;
                    continue;
                case 11:
                    current[index] = result;
                    current = decoded;
                    index = 13;
                    input = "";
                    state = 12;
                    continue;
                case 12:
                    current[index] = result;
                    current = decoded;
                    index = 14;
                    input = "";
                    state = 13;
                    continue;
                case 13:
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

    public RC2SecretKeyFactory() {
        // Construction fails with a SecurityException when IBMJCE.isProviderClass rejects this
        // class.
        if (!IBMJCE.isProviderClass(getClass())) {
            throw new SecurityException(strings[10]);
        }
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
        // Only RC2KeySpec and SecretKeySpec are accepted, and a null spec fails the same check
        // with the same message.
        if (spec == null || (!(spec instanceof RC2KeySpec) && !(spec instanceof SecretKeySpec))) {
            throw new InvalidKeySpecException(strings[9]);
        }
        try {
            RC2SecretKey key;
            if (spec instanceof RC2KeySpec) {
                RC2KeySpec rc2KeySpec = (RC2KeySpec) spec;
                key = new RC2SecretKey(rc2KeySpec.getKey());
            } else {
                SecretKeySpec rc2KeySpec2 = (SecretKeySpec) spec;
                // Only the encoded bytes of a SecretKeySpec are used; its algorithm name is not
                // consulted here.
                key = new RC2SecretKey(rc2KeySpec2.getEncoded());
            }
            return key;
        } catch (InvalidKeyException exception) {
            // Rewraps a constructor failure, such as empty key bytes, as the exception type this
            // method declares, keeping the original message.
            throw new InvalidKeySpecException(exception.getMessage());
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        // The key must match the algorithm in strings[2] and the format in strings[4], compared
        // ignoring case. The null test comes first, so getAlgorithm is never called on null.
        if (key == null || !(key instanceof SecretKey) || !key.getAlgorithm().equalsIgnoreCase(strings[2]) || !key.getFormat().equalsIgnoreCase(strings[4])) {
            throw new InvalidKeySpecException(strings[8]);
        }
        try {
            // Both spec classes are looked up by name. If either lookup fails, the result is an
            // InvalidKeySpecException whose message is strings[1] followed by the lookup's
            // message.
            Class RC2KeySpecClass = Class.forName(strings[0]);
            Class SecretKeySpecClass = Class.forName(strings[5]);
            // The class named by strings[0] is tried first, so a requested type assignable to both
            // yields an RC2KeySpec. isAssignableFrom holds when keySpec is that class or a subtype
            // of it.
            if (keySpec != null && RC2KeySpecClass.isAssignableFrom(keySpec)) {
                return new RC2KeySpec(key.getEncoded());
            }
            if (keySpec == null || !SecretKeySpecClass.isAssignableFrom(keySpec)) {
                throw new InvalidKeySpecException(strings[7]);
            }
            // The returned spec carries the algorithm name in strings[6], not the key's own
            // getAlgorithm value.
            return new SecretKeySpec(key.getEncoded(), strings[6]);
        } catch (InvalidKeyException exception) {
            // Raised when RC2KeySpec rejects the encoded bytes, for example an empty encoding. The
            // original message is replaced by strings[3].
            throw new InvalidKeySpecException(strings[3]);
        } catch (ClassNotFoundException exception) {
            throw new InvalidKeySpecException(strings[1] + exception.getMessage());
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        // Accepts only keys whose algorithm and format match strings[12] and strings[11], ignoring
        // case.
        if (key == null || !key.getAlgorithm().equalsIgnoreCase(strings[12]) || !key.getFormat().equalsIgnoreCase(strings[11])) {
            throw new InvalidKeyException(strings[13]);
        }
        try {
            if (key instanceof RC2SecretKey) {
                // A key that is already an RC2SecretKey is returned as the same instance, not
                // copied.
                return key;
            }
            // Any other key is rebuilt from its encoded bytes, so an encoding longer than 128
            // bytes is cut to its first 128.
            RC2SecretKey rc2SecretKey = new RC2SecretKey(key.getEncoded());
            return rc2SecretKey;
        } catch (InvalidKeyException exception) {
            // The constructor's message is dropped and replaced by strings[14].
            throw new InvalidKeyException(strings[14]);
        }
    }
}

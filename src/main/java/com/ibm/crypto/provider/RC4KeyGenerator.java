/*
 * Adapts the KeyGeneratorSpi interface to an RC4KeyGeneratorCore created in the constructor. Each
 * engine method forwards to that core, except initialization from an AlgorithmParameterSpec, which
 * is always refused. The core is built only after IBMJCE.isProviderClass accepts this class, so a
 * rejected construction never creates one. A static initializer fills the strings table that
 * supplies the core's constructor argument and the two exception messages.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class RC4KeyGenerator extends KeyGeneratorSpi {
    /**
     * One core per generator; every init and generateKey call made on this generator reaches this
     * same object.
     */
    private RC4KeyGeneratorCore generator;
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
            // Each character is XORed with one of five masks chosen by its position modulo 5.
            for (int j = 0; length > j; j++) {
                char[] buf = data;
                int pos = j;
                char ch = buf[pos];
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 125;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    default:
                        mask = 123;
                        break;
                }
                buf[pos] = (char) (ch ^ mask);
            }
            String result = new String(data).intern();
            // The first pass (state -1) fills slot 0, state 0 fills slot 1, and state 1 fills slot
            // 2 and publishes the array, so three passes fill every slot.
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

    public RC4KeyGenerator() {
        if (!IBMJCE.isProviderClass(getClass())) {
            throw new SecurityException(strings[2]);
        }
        // The core is created with the text in strings[1]; how that text is used is decided inside
        // RC4KeyGeneratorCore.
        generator = new RC4KeyGeneratorCore(strings[1]);
    }

    @Override
    protected void engineInit(SecureRandom random) {
        // Forwards the random source unchanged; no key size is supplied on this path.
        generator.init(random);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec algParams, SecureRandom random) throws InvalidAlgorithmParameterException {
        // Parameter specs are never supported, whatever algParams and random hold.
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    @Override
    protected void engineInit(int keyBits, SecureRandom random) {
        // keyBits and random pass through unchecked here, so any range rule on keyBits lives in
        // the core.
        generator.init(keyBits, random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        // Each call asks the core for a key and returns it as is.
        return generator.generateKey();
    }
}

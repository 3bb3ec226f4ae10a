/*
 * Produces the RSA premaster secret for a TLS handshake as a KeyGeneratorSpi that accepts only a
 * TlsRsaPremasterSecretParameterSpec. engineInit records the spec and the caller's random source.
 * engineGenerateKey either returns the spec's encoded secret or builds 48 random bytes headed by
 * the version numbers, and it always wraps the result in a SecretKeySpec. The other init forms
 * always throw. Messages and the key algorithm name come from a table filled by the static
 * initialiser.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsRsaPremasterSecretGenerator
        extends KeyGeneratorSpi {

    // first decoded string; not referenced
    private static final String LEAD_STRING;
    // specified algorithm parameters
    private TlsRsaPremasterSecretParameterSpec spec;
    // source of randomness
    private SecureRandom random;

    public TlsRsaPremasterSecretGenerator() {
        // Construction fails with SecurityException when IBMJCE.isProviderClass rejects the
        // runtime class.
        if (!IBMJCE.isProviderClass(this.getClass())) {
            throw new SecurityException(STRINGS[2]);
        }
    }

    protected void engineInit(SecureRandom securerandom) {
        // Always throws, because a parameter spec is required.
        throw new InvalidParameterException(STRINGS[4]);
    }

    protected void engineInit(AlgorithmParameterSpec algorithmparameterspec, SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException {
        if (!(algorithmparameterspec instanceof TlsRsaPremasterSecretParameterSpec)) {
            throw new InvalidAlgorithmParameterException(STRINGS[3]);
        }
        // Any spec of the right type is accepted with no further checks. The random may be null
        // and is kept for engineGenerateKey.
        spec = (TlsRsaPremasterSecretParameterSpec) algorithmparameterspec;
        random = secureRandom;
    }

    protected void engineInit(int i, SecureRandom random) {
        // Always throws; a key size has no meaning for this generator.
        throw new InvalidParameterException(STRINGS[5]);
    }

    protected SecretKey engineGenerateKey() {
        if (spec == null) {
            // Thrown when no spec has been set by engineInit.
            throw new IllegalStateException(STRINGS[1]);
        }
        // A secret already encoded in the spec is returned as it is: no version bytes are written
        // and its length is not checked.
        byte[] secret = spec.getEncodedSecret();
        if (secret == null) {
            // A null random from engineInit is replaced once and then kept for later calls.
            if (random == null) {
                random = new SecureRandom();
            }
            // nextBytes fills all 48 bytes, and the first two are then replaced, leaving 46 random
            // bytes.
            secret = new byte[48];
            random.nextBytes(secret);

            // overwrite the first two bytes with the version number
            secret[0] = (byte) spec.getMajorVersion();
            // The casts keep the low eight bits, e.g. major 3 and minor 3 give the bytes 0x03
            // 0x03.
            secret[1] = (byte) spec.getMinorVersion();
        }
        // The key's algorithm name is table entry 0.
        return new SecretKeySpec(secret, STRINGS[0]);
    }
    private static final String[] STRINGS;

    static {
        // Fills the six-entry table, one string per loop pass, XORing each character with one of
        // five values chosen by its position modulo 5.
        String[] table = new String[6];
        String[] target = table;
        int index = 0;
        int step = 5;
        String encoded = "";
        String lead = null;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                chars[pos] ^= (pos % 5) == 0
                        ? 62
                        : (pos % 5) == 1
                                ? 116
                                : (pos % 5) == 2
                                        ? 77
                                        : (pos % 5) == 3
                                                ? 98
                                                : 33;
            }
            String decoded = new String(chars).intern();
            // Step 5 runs first and keeps its string as lead. Default then stores slot 0, and
            // cases 0 to 3 each store the slot chosen by the previous pass. Case 4 stores slot 5
            // and publishes the table.
            switch (step) {
                case 0:
                    target[index] = decoded;
                    target = table;
                    index = 0x2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    target[index] = decoded;
                    target = table;
                    index = 0x3;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    target[index] = decoded;
                    target = table;
                    index = 0x4;
                    encoded = "";
                    step = 3;
                    continue;
                case 3:
                    target[index] = decoded;
                    target = table;
                    index = 0x5;
                    encoded = "";
                    step = 4;
                    continue;
                case 4:
                    target[index] = decoded;
                    STRINGS = table;
                    break;
                case 5:
                    lead = decoded;
                    encoded = "";
                    step = -1;
                    continue;
                default:
                    target[index] = decoded;
                    target = table;
                    index = 0x1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            // Reached only after case 4 leaves the switch, ending the loop after seven passes.
            break;
        }
        LEAD_STRING = lead;
    }
}

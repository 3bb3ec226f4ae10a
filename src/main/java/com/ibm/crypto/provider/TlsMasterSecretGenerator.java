/*
 * Builds a TLS master secret of 48 bytes from a premaster secret and the client and server
 * randoms, as a KeyGeneratorSpi that must be initialised with a TlsMasterSecretParameterSpec
 * before engineGenerateKey is called. engineInit checks the premaster key's format, copying
 * PKCS#11 keys into a SecretKeySpec, and packs the major and minor numbers into protocolVersion.
 * engineGenerateKey then uses either a three-round digest construction for versions below 0x301 or
 * TlsPrf.prf for the rest. The bytes are wrapped in the nested key type, which can also carry the
 * premaster's own version bytes. Messages and algorithm names come from string tables filled by
 * the static initialisers.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import ibm.security.internal.interfaces.TlsMasterSecret;
import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsMasterSecretGenerator extends KeyGeneratorSpi {

    // first decoded string; not referenced
    private static final String LEAD_STRING;
    /**
     * Parameters from the last engineInit call. While it is null, engineGenerateKey throws
     * IllegalStateException. It is assigned before the premaster and version checks run.
     */
    private TlsMasterSecretParameterSpec spec;
    /**
     * Major version in the high byte and minor in the low byte, e.g. 3 and 1 give 0x301;
     * engineGenerateKey branches on it.
     */
    private int protocolVersion;
    /**
     * Set when engineInit copied a PKCS#11 premaster key into a SecretKeySpec. engineGenerateKey
     * then makes that copy again, because the spec still holds the original key.
     */
    private boolean premasterCopied = false;

    public TlsMasterSecretGenerator() {
        // Construction fails with SecurityException when IBMJCE.isProviderClass rejects the
        // runtime class.
        if (!IBMJCE.isProviderClass(this.getClass())) {
            throw new SecurityException(STRINGS[0]);
        }
    }

    protected void engineInit(SecureRandom securerandom) {
        // Always throws, because this generator can only be set up from a
        // TlsMasterSecretParameterSpec.
        throw new InvalidParameterException(STRINGS[1]);
    }

    protected void engineInit(AlgorithmParameterSpec algorithmparameterspec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        if (!(algorithmparameterspec instanceof TlsMasterSecretParameterSpec)) {
            throw new InvalidAlgorithmParameterException(STRINGS[3]);
        }
        spec = (TlsMasterSecretParameterSpec) algorithmparameterspec;

        // a premaster secret in another format must be a PKCS#11 key that can be copied
        if (STRINGS[2].equals(spec.getPremasterSecret().getFormat()) == false) {
            SecretKey ps = spec.getPremasterSecret();
            if ((ps instanceof PKCS11SecretKey) == false) {
                throw new InvalidAlgorithmParameterException(STRINGS[7]);
            }
            try {
                // The copy is local and only proves that the key's encoding can be read; the spec
                // keeps the original key.
                ps = new SecretKeySpec(ps.getEncoded(), ps.getAlgorithm());
                if (STRINGS[8].equals(ps.getFormat()) == false) {
                    throw new InvalidAlgorithmParameterException(STRINGS[6]);
                }
                premasterCopied = true;
            } catch (Exception e) {
                // This catch also takes the exception thrown just above for a wrong copied format,
                // so every failure in this block surfaces with the message of table entry 4.
                throw new InvalidAlgorithmParameterException(STRINGS[4]);
            }
        }

        // Only 0x300 to 0x303 pass: 3.0 gives 0x300 and the digest branch, 3.3 gives 0x303 and the
        // PRF with the spec's hash parameters; 2.0 or 3.4 are rejected.
        protocolVersion = (spec.getMajorVersion() << 8) | spec.getMinorVersion();
        if (protocolVersion < 0x300 || protocolVersion > 0x303) {
            throw new InvalidAlgorithmParameterException(STRINGS[5]);
        }
    }

    protected void engineInit(int i, SecureRandom random) {
        // Always throws; a key size cannot select anything here.
        throw new InvalidParameterException(STRINGS[9]);
    }

    protected SecretKey engineGenerateKey() {
        if (spec == null) {
            throw new IllegalStateException(STRINGS[15]);
        }
        SecretKey premasterKey = spec.getPremasterSecret();

        // Reads the PKCS#11 key's bytes through a fresh SecretKeySpec. If that copy fails, the
        // original key is kept and its own getEncoded is used below.
        if (premasterCopied && (premasterKey instanceof PKCS11SecretKey)) {
            try {
                premasterKey = new SecretKeySpec(premasterKey.getEncoded(), premasterKey.getAlgorithm());
            } catch (Exception e) {
                // keep the original key if it cannot be copied
            }
        }
        // Only for the algorithm in table entry 11 are the first two bytes read as the version,
        // which needs at least two bytes. Otherwise both stay -1 in the returned key.
        byte[] premaster = premasterKey.getEncoded();
        int premasterVersionMajor = -1;
        int premasterVersionMinor = -1;

        if (premasterKey.getAlgorithm().equals(STRINGS[11])) {
            premasterVersionMajor = premaster[0] & 0xFF;
            premasterVersionMinor = premaster[1] & 0xFF;
        }

        try {
            byte[] clientRandom = spec.getClientRandom();
            byte[] serverRandom = spec.getServerRandom();
            byte[] master = null;

            // below protocol version 0x0301 these cipher names still go through the PRF
            String cipherName = spec.getCipherName();
            // Short-circuit evaluation means the cipher name is read only below 0x301. There a
            // name equal to entry 10 or 14 sends the version to the PRF branch instead of the
            // digest construction.
            boolean prfCipher = (protocolVersion < 0x301)
                    && (cipherName.toString().equals(STRINGS[10])
                            || cipherName.toString().equals(STRINGS[14]));

            // The digest construction needs two algorithms from the table: the outer one writes
            // 16-byte blocks and the inner one 20-byte blocks.
            if ((protocolVersion < 0x301) && (prfCipher == false)) {
                master = new byte[48];

                MessageDigest outerDigest = MessageDigest.getInstance(STRINGS[12]);
                MessageDigest innerDigest = MessageDigest.getInstance(STRINGS[13]);
                byte[] tmp = new byte[20];

                // Round i computes inner = digest(salt i, premaster, client random, server
                // random), then outer = digest(premaster, inner) written at offset i*16. Rounds 0,
                // 1 and 2 write at 0, 16 and 32, filling all 48 bytes; digest() resets each
                // digest, so both are reused.
                for (int i = 0; i < 3; i++) {
                    innerDigest.update(TlsPrf.SSL3_SALTS[i]);
                    innerDigest.update(premaster);
                    innerDigest.update(clientRandom);
                    innerDigest.update(serverRandom);
                    // The digest call with an explicit length throws DigestException when 20 is
                    // shorter than the digest's output; that is wrapped in ProviderException
                    // below.
                    innerDigest.digest(tmp, 0, 20);

                    outerDigest.update(premaster);
                    outerDigest.update(tmp);
                    outerDigest.digest(master, i << 4, 16);
                }
            } else {
                // The seed is the client random followed by the server random. At 0x303 the hash
                // algorithm, hash length and block size come from the spec, while lower versions
                // use the shorter overload.
                byte[] seed = TlsPrf.concat(clientRandom, serverRandom);
                if (protocolVersion >= 0x303) {
                    // TLS v1.2 PRF
                    master = TlsPrf.prf(premaster, TlsPrf.MASTER_SECRET_LABEL,
                            seed, 48, spec.getPRFHashAlg(),
                            spec.getPRFHashLength(), spec.getPRFBlockSize());
                } else {
                    // TLS v1.0 / v1.1 PRF
                    master = TlsPrf.prf(premaster, TlsPrf.MASTER_SECRET_LABEL, seed, 48);
                }
            }

            // The master array is passed by reference; only the new key holds it.
            return new TlsMasterSecretKey(master,
                    premasterVersionMajor, premasterVersionMinor);
        } catch (NoSuchAlgorithmException e) {
            // Checked digest failures become unchecked ProviderException, since engineGenerateKey
            // declares no checked exceptions.
            throw new ProviderException(e);
        } catch (DigestException e) {
            throw new ProviderException(e);
        }
    }

    private static final String[] STRINGS;

    static {
        // Fills the 16-entry message table by looping once per string: each pass decodes the
        // current input and stores it, then picks the next slot and step.
        String[] table = new String[16];
        String[] target = table;
        int index = 0;
        int step = 15;
        String encoded = "";
        String lead = null;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                // Each character is XORed with one of five fixed values chosen by its position
                // modulo 5.
                chars[pos] ^= (pos % 5) == 0
                        ? 114
                        : (pos % 5) == 1
                                ? 2
                                : (pos % 5) == 2
                                        ? 95
                                        : (pos % 5) == 3
                                                ? 63
                                                : 114;
            }
            String decoded = new String(chars).intern();
            // Step 15 runs first and keeps its string as lead. Step -1 (default) then stores slot
            // 0, and cases 0 to 13 each store the slot chosen by the previous pass, so slots 0 to
            // 15 fill in order. Case 14 stores slot 15 and publishes the table.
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
                    target = table;
                    index = 0x6;
                    encoded = "";
                    step = 5;
                    continue;
                case 5:
                    target[index] = decoded;
                    target = table;
                    index = 0x7;
                    encoded = "";
                    step = 6;
                    continue;
                case 6:
                    target[index] = decoded;
                    target = table;
                    index = 0x8;
                    encoded = "";
                    step = 7;
                    continue;
                case 7:
                    target[index] = decoded;
                    target = table;
                    index = 0x9;
                    encoded = "";
                    step = 8;
                    continue;
                case 8:
                    target[index] = decoded;
                    target = table;
                    index = 0xa;
                    encoded = "";
                    step = 9;
                    continue;
                case 9:
                    target[index] = decoded;
                    target = table;
                    index = 0xb;
                    encoded = "";
                    step = 0xa;
                    continue;
                case 10:
                    target[index] = decoded;
                    target = table;
                    index = 0xc;
                    encoded = "";
                    step = 0xb;
                    continue;
                case 11:
                    target[index] = decoded;
                    target = table;
                    index = 0xd;
                    encoded = "";
                    step = 0xc;
                    continue;
                case 12:
                    target[index] = decoded;
                    target = table;
                    index = 0xe;
                    encoded = "";
                    step = 0xd;
                    continue;
                case 13:
                    target[index] = decoded;
                    target = table;
                    index = 0xf;
                    encoded = "";
                    step = 0xe;
                    continue;
                case 14:
                    target[index] = decoded;
                    STRINGS = table;
                    break;
                case 15:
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
            // Reached only after case 14 leaves the switch, ending the loop after 17 passes.
            break;
        }
        // The local is copied after the loop so the final field gets exactly one assignment.
        LEAD_STRING = lead;
    }

    /**
     * @serial include
     */
    static final class TlsMasterSecretKey
            implements TlsMasterSecret {

        private static final long serialVersionUID = -2482619999063672417L;
        /**
         * Master secret bytes taken by reference from the constructor; getEncoded hands out clones
         * so callers cannot change them.
         */
        private byte[] key;
        /**
         * Version bytes read from the premaster secret, or -1 when engineGenerateKey did not read
         * them.
         */
        private final int majorVersion, minorVersion;

        TlsMasterSecretKey(byte[] key, int major, int minor) {
            this.key = key;
            this.majorVersion = major;
            this.minorVersion = minor;
        }

        public int getMajorVersion() {
            return majorVersion;
        }

        public int getMinorVersion() {
            return minorVersion;
        }

        public String getAlgorithm() {
            // Both the algorithm and the format names come from this class's own two-entry table.
            return STRINGS[0];
        }

        public String getFormat() {
            return STRINGS[1];
        }

        public byte[] getEncoded() {
            // A new clone on every call, so changing the result leaves the key intact.
            return key.clone();
        }
        private static final String[] STRINGS;

        static {
            // Two passes: step -1 hits default, storing slot 0 and moving to slot 1; case 0 stores
            // slot 1 and publishes the table.
            String[] table = new String[2];
            String[] target = table;
            int index = 0;
            int step = -1;
            String encoded = "";
            while (true) {
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int pos = 0; length > pos; pos++) {
                    chars[pos] ^= (pos % 5) == 0
                            ? 111
                            : (pos % 5) == 1
                                    ? 32
                                    : (pos % 5) == 2
                                            ? 36
                                            : (pos % 5) == 3
                                                    ? 126
                                                    : 103;
                }
                String decoded = new String(chars).intern();
                switch (step) {
                    case 0:
                        target[index] = decoded;
                        STRINGS = table;
                        break;
                    default:
                        target[index] = decoded;
                        target = table;
                        index = 0x1;
                        encoded = "";
                        step = 0;
                        continue;
                }
                break;
            }
        }
    }
}

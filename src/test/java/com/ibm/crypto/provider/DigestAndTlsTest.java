/*
 * Compares the provider's SHA-2 digests and its TLS 1.0/1.1 and 1.2 PRFs with the JDK's. It also
 * checks the parameter rules of the TLS premaster and master secret key generators. The PRF
 * comparison reaches the JDK's internal spec class by reflection, so the tests need that package
 * opened to them.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import org.junit.jupiter.api.Test;

class DigestAndTlsTest {

    private static final byte[] DATA = "The quick brown fox jumps over the lazy dog, many times over.".getBytes();

    @Test
    void sha2DigestsEqualTheJdks() throws Exception {
        for (String name : new String[] {"SHA-224", "SHA-256", "SHA-384"}) {
            byte[] expected = MessageDigest.getInstance(name, "SUN").digest(DATA);
            MessageDigest ours = MessageDigest.getInstance(name, IBMJCE.getInstance());
            assertArrayEquals(expected, ours.digest(DATA), name);
            // Feeding the data as a range, then one byte, then the rest must give the same digest
            // as one call.
            ours.update(DATA, 0, 10);
            ours.update(DATA[10]);
            ours.update(DATA, 11, DATA.length - 11);
            assertArrayEquals(expected, ours.digest(), name);
            // reset must drop the buffered data, leaving the digest of no input.
            ours.update(DATA);
            ours.reset();
            assertArrayEquals(MessageDigest.getInstance(name, "SUN").digest(), ours.digest(), name);
            assertEquals(expected.length, ours.getDigestLength());
        }
    }

    @Test
    void rsaPremasterSecretCarriesTheVersion() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("TlsRsaPremasterSecret", IBMJCE.getInstance());
        // The generator needs a TlsRsaPremasterSecretParameterSpec. Generating before init, init
        // with only a random source and init with another spec type all fail.
        assertThrows(IllegalStateException.class, kg::generateKey);
        assertThrows(InvalidParameterException.class, () -> kg.init(new SecureRandom()));
        assertThrows(InvalidAlgorithmParameterException.class, () -> kg.init(new IvParameterSpec(new byte[8])));
        // Versions 3 and 3 appear as the first two bytes of the 48-byte secret.
        kg.init(new TlsRsaPremasterSecretParameterSpec(3, 3, null));
        byte[] secret = kg.generateKey().getEncoded();
        assertEquals(48, secret.length);
        assertEquals(3, secret[0]);
        assertEquals(3, secret[1]);
        byte[] given = new byte[48];
        given[0] = 9;
        // A given encoded secret is returned unchanged, even though its first bytes do not match
        // version 3, 1.
        kg.init(new TlsRsaPremasterSecretParameterSpec(3, 1, given));
        assertArrayEquals(given, kg.generateKey().getEncoded());
    }

    @Test
    void masterSecretGeneratorRefusesMissingParameters() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("TlsMasterSecret", IBMJCE.getInstance());
        assertThrows(IllegalStateException.class, kg::generateKey);
        assertThrows(InvalidParameterException.class, () -> kg.init(128));
        assertThrows(InvalidAlgorithmParameterException.class, () -> kg.init(new IvParameterSpec(new byte[8])));
    }

    /** The JDK's internal TLS PRF spec (its package is exported to the tests by the surefire argLine). */
    private static AlgorithmParameterSpec jdkPrfSpec(byte[] secret, byte[] seed, String hash, int length, int block)
        throws Exception {
        // Arguments: the secret as a key, the label master secret, the seed, 100 output bytes,
        // then the PRF hash name, its output length and its block size.
        return (AlgorithmParameterSpec) Class.forName("sun.security.internal.spec.TlsPrfParameterSpec")
            .getConstructor(SecretKey.class, String.class, byte[].class, int.class, String.class, int.class, int.class)
            .newInstance(new SecretKeySpec(secret, "TlsMasterSecret"), "master secret", seed, 100, hash, length, block);
    }

    @Test
    void prfsEqualTheJdks() throws Exception {
        byte[] secret = new byte[48];
        new SecureRandom().nextBytes(secret);
        // The seed is 32 zero bytes followed by 1, 2, 3.
        byte[] seed = TlsPrf.concat(new byte[32], new byte[] {1, 2, 3});
        KeyGenerator tls = KeyGenerator.getInstance("SunTlsPrf", "SunJCE");
        // The TLS 1.0/1.1 generator gets no hash and -1 for both lengths, and its output is
        // compared with the MD5 and SHA-1 form.
        tls.init(jdkPrfSpec(secret, seed, null, -1, -1));
        assertArrayEquals(tls.generateKey().getEncoded(), TlsPrf.prf(secret, TlsPrf.MASTER_SECRET_LABEL, seed, 100));

        KeyGenerator tls12 = KeyGenerator.getInstance("SunTls12Prf", "SunJCE");
        // SHA-384 with a 48-byte output and a 128-byte block is the TLS 1.2 case, matched against
        // the named-hash prf.
        tls12.init(jdkPrfSpec(secret, seed, "SHA-384", 48, 128));
        assertArrayEquals(tls12.generateKey().getEncoded(), TlsPrf.prf(secret, TlsPrf.MASTER_SECRET_LABEL, seed, 100, "SHA-384", 48, 128));
    }
}

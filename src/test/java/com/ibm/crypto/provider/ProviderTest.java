/*
 * Checks that the IBMJCE singleton registers under the name "IBMJCE", that every service it lists
 * can be instantiated, and that a fixed list of type and algorithm pairs is present. It also
 * checks isProviderClass on a provider class, a JDK class and this test class. addProvider leaves
 * an already-installed provider in place, so the tests do not depend on running before or after
 * others that register it.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.Test;

class ProviderTest {

    @Test
    void everyServiceResolvesThroughIBMJCE() throws Exception {
        Security.addProvider(IBMJCE.getInstance());
        Provider p = Security.getProvider("IBMJCE");
        // getProvider must return the same singleton object, not an equal copy.
        assertSame(IBMJCE.getInstance(), p);
        for (Provider.Service s : p.getServices()) {
            // RSASSA-PSS asks for its default digest by a hidden (empty) name
            if (!s.getAlgorithm().equals("RSASSA-PSS")) {
                // Each service is built with a null constructor parameter, and the message names
                // the failing service as Type.Algorithm.
                assertNotNull(s.newInstance(null), s.getType() + "." + s.getAlgorithm());
            }
        }
        assertEquals("IBMJCE", p.getName());
        // Each entry is Type.Algorithm, split below into the two arguments of getService.
        String[] jobs = {"KeyGenerator.AES", "KeyGenerator.DES", "KeyGenerator.Blowfish", "KeyGenerator.RC4",
            "KeyGenerator.ARCFOUR", "KeyGenerator.TlsRsaPremasterSecret", "KeyGenerator.TlsMasterSecret",
            "AlgorithmParameters.AES", "AlgorithmParameters.Blowfish", "AlgorithmParameters.DES",
            "AlgorithmParameters.DESede", "AlgorithmParameters.DSA", "AlgorithmParameters.EC",
            "AlgorithmParameters.GCM", "AlgorithmParameters.PBM", "AlgorithmParameterGenerator.GCM", "Cipher.DES",
            "Cipher.DESede", "Cipher.TripleDES", "Cipher.RC4", "Cipher.ARCFOUR", "Cipher.RSAforSSL",
            "Cipher.RSAwithNoPad", "Cipher.PBEWithSHAAnd128BitRC4", "Cipher.PBEWithSHAAnd40BitRC4",
            "KeyPairGenerator.RSA", "KeyFactory.RSA", "KeyFactory.EC", "SecretKeyFactory.Mars",
            "SecretKeyFactory.RC2", "SecretKeyFactory.RC4", "SecretKeyFactory.ARCFOUR", "SecretKeyFactory.Seal",
            "SecretKeyFactory.PBKDF2WithHmacSHA1", "SecretKeyFactory.PBKDF2WithHmacSHA224",
            "SecretKeyFactory.PBKDF2WithHmacSHA256", "SecretKeyFactory.PBKDF2WithHmacSHA384",
            "SecretKeyFactory.PBKDF2WithHmacSHA512", "Signature.NONEwithRSA", "Signature.NONEwithDSA",
            "Signature.RSASSA-PSS", "MessageDigest.SHA-224", "MessageDigest.SHA-256", "MessageDigest.SHA-384",
            "KeyStore.PKCS12S"};
        for (String job : jobs) {
            // The limit of 2 splits only at the first dot, so everything after it is the algorithm
            // name.
            String[] parts = job.split("\\.", 2);
            assertNotNull(p.getService(parts[0], parts[1]), job);
        }
    }

    @Test
    void selfCheckTellsOwnClassesFromOthers() {
        // A provider class passes. The JDK's String fails, and so does this test class, although
        // it is in the same package.
        assertTrue(IBMJCE.isProviderClass(AESKeyGenerator.class));
        assertFalse(IBMJCE.isProviderClass(String.class));
        assertFalse(IBMJCE.isProviderClass(ProviderTest.class));
    }
}

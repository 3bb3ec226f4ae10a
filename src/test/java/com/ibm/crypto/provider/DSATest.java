/*
 * Tests NONEwithDSA signing and verifying against the SUN provider in both directions. It also
 * checks that the provider's DSA and DH key classes encode and parse the same bytes as the JDK's
 * keys. One 1024-bit DSA pair from SUN is made before all tests and shared by them.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DSATest {

    private static KeyPair pair;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "SUN");
        kpg.initialize(1024);
        pair = kpg.generateKeyPair();
    }

    @Test
    void noneWithDsaInteroperatesWithTheJdk() throws Exception {
        // NONEwithDSA signs the bytes as given, so the input is a 20-byte SHA-1 digest computed
        // beforehand.
        byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest("message".getBytes("UTF-8"));
        Signature ours = Signature.getInstance("NONEwithDSA", IBMJCE.getInstance());
        ours.initSign(pair.getPrivate());
        ours.update(digest);
        byte[] sig = ours.sign();
        Signature jdk = Signature.getInstance("NONEwithDSA", "SUN");
        jdk.initVerify(pair.getPublic());
        jdk.update(digest);
        assertTrue(jdk.verify(sig));

        jdk.initSign(pair.getPrivate());
        jdk.update(digest);
        byte[] jdkSig = jdk.sign();
        ours.initVerify(pair.getPublic());
        ours.update(digest);
        assertTrue(ours.verify(jdkSig));

        // A flipped bit in the digest must fail verification against the JDK signature.
        byte[] altered = digest.clone();
        altered[0] ^= 1;
        ours.update(altered);
        assertFalse(ours.verify(jdkSig));
        // Each failed or refused verify must clear the buffered data. If it did not, the next
        // update would append to the stale bytes and the correct digest would no longer verify.
        ours.update(altered);
        assertThrows(java.security.SignatureException.class, () -> ours.verify(new byte[] {1, 2, 3}));
        ours.update(digest);
        assertTrue(ours.verify(jdkSig), "a refused signature leaves no data behind");
        ours.update(altered);
        // A well-formed signature with r = 0, as the message says, must give false rather than an
        // exception.
        assertFalse(ours.verify(new byte[] {0x30, 6, 2, 1, 0, 2, 1, 1}));
        ours.update(digest);
        assertTrue(ours.verify(jdkSig), "a signature with r = 0 leaves no data behind");
        // Verifying with an RSA key is refused at init.
        assertThrows(InvalidKeyException.class, () -> ours.initVerify(
            KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair().getPublic()));
    }

    @Test
    void dsaKeysEncodeAsTheJdkDoes() throws Exception {
        DSAPublicKey jdkPub = (DSAPublicKey) pair.getPublic();
        DSAPrivateKey jdkPriv = (DSAPrivateKey) pair.getPrivate();
        DSAParams p = jdkPub.getParams();

        // Built from y, p, q and g, the key must encode byte for byte as the JDK's, and parsing
        // the JDK encoding must give the same y and parameters.
        com.ibm.crypto.provider.DSAPublicKey pub =
            new com.ibm.crypto.provider.DSAPublicKey(jdkPub.getY(), p.getP(), p.getQ(), p.getG());
        assertArrayEquals(jdkPub.getEncoded(), pub.getEncoded());
        com.ibm.crypto.provider.DSAPublicKey back = new com.ibm.crypto.provider.DSAPublicKey(jdkPub.getEncoded());
        assertEquals(jdkPub.getY(), back.getY());
        assertEquals(p.getQ(), back.getParams().getQ());
        assertEquals("DSA", back.getAlgorithm());

        com.ibm.crypto.provider.DSAPrivateKey priv =
            new com.ibm.crypto.provider.DSAPrivateKey(jdkPriv.getX(), p.getP(), p.getQ(), p.getG());
        assertArrayEquals(jdkPriv.getEncoded(), priv.getEncoded());
        com.ibm.crypto.provider.DSAPrivateKey privBack = new com.ibm.crypto.provider.DSAPrivateKey(jdkPriv.getEncoded());
        assertEquals(jdkPriv.getX(), privBack.getX());
        assertEquals(p.getG(), privBack.getParams().getG());
        // A truncated DER sequence is not a valid key encoding.
        assertThrows(InvalidKeyException.class, () -> new com.ibm.crypto.provider.DSAPublicKey(new byte[] {0x30, 3, 2, 1, 1}));
    }

    @Test
    void dhPublicKeyReadsTheJdksKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", "SunJCE");
        kpg.initialize(2048);
        DHPublicKey jdk = (DHPublicKey) kpg.generateKeyPair().getPublic();
        // A 2048-bit SunJCE DH public key must parse, re-encode identically and compare equal
        // across the two providers' classes.
        com.ibm.crypto.provider.DHPublicKey ours = new com.ibm.crypto.provider.DHPublicKey(jdk.getEncoded());
        assertEquals(jdk.getY(), ours.getY());
        assertEquals(jdk.getParams().getP(), ours.getParams().getP());
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());
        assertTrue(ours.equals(jdk));
    }
}

/*
 * Checks the PKCS12KeyStoreS entry operations and CertificatePathBuilder, using certificates that
 * the @BeforeAll method makes once and keeps in static fields for every test. The RSA key pairs
 * come from this provider, and the certificates are signed with SunRsaSign and parsed by the SUN
 * provider through Bouncy Castle's builder. The root signs itself and the leaf, while "other"
 * carries the leaf's public key but signs itself. The tests cover case-insensitive aliases, chain
 * checks on key entries, and finding the trust anchor for a leaf.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStoreTest {

    /**
     * One password serves for every key entry and every lookup in these tests.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static KeyPair rootPair;
    private static KeyPair leafPair;
    private static X509Certificate root;
    private static X509Certificate leaf;
    /**
     * Shares leafPair's public key but names itself as issuer, so it has the leaf's key without
     * chaining to the root.
     */
    private static X509Certificate other;

    /**
     * The serial is the current time plus the subject's hash, so certificates made in the same
     * millisecond still differ unless their hashes coincide. Validity starts one minute back and
     * lasts 24 hours. The critical basicConstraints marks a CA only when subject equals issuer, so
     * root and other are CAs and leaf is not.
     */
    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer)
        throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
            BigInteger.valueOf(now.getTime() + subject.hashCode()), new Date(now.getTime() - 60000),
            new Date(now.getTime() + 86400000L), new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals(issuer)));
        return new JcaX509CertificateConverter().setProvider("SUN")
            .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(signer)));
    }

    @BeforeAll
    static void certificates() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", IBMJCE.getInstance());
        kpg.initialize(1024);
        rootPair = kpg.generateKeyPair();
        leafPair = kpg.generateKeyPair();
        root = certificate("CN=Root", rootPair.getPublic(), "CN=Root", rootPair.getPrivate());
        leaf = certificate("CN=Leaf", leafPair.getPublic(), "CN=Root", rootPair.getPrivate());
        other = certificate("CN=Other", leafPair.getPublic(), "CN=Other", leafPair.getPrivate());
    }

    @Test
    void keyAndCertificateEntries() throws Exception {
        PKCS12KeyStoreS ks = new PKCS12KeyStoreS();
        // The alias is set as "Mykey" and then looked up as "mykey" and "MYKEY", so lookups must
        // ignore case.
        ks.engineSetKeyEntry("Mykey", leafPair.getPrivate(), PASSWORD, new Certificate[] {leaf, root});
        Key key = ks.engineGetKey("mykey", PASSWORD);
        assertArrayEquals(leafPair.getPrivate().getEncoded(), key.getEncoded());
        assertEquals(leaf, ks.engineGetCertificate("MYKEY"));
        assertArrayEquals(new Certificate[] {leaf, root}, ks.engineGetCertificateChain("mykey"));
        // A wrong password must throw rather than return null.
        assertThrows(UnrecoverableKeyException.class, () -> ks.engineGetKey("mykey", "wrong".toCharArray()));

        ks.engineSetCertificateEntry("ca", root);
        assertEquals(2, ks.engineSize());
        // The aliases come back in lower case, whatever case they were stored in.
        assertEquals(List.of("ca", "mykey"), Collections.list(ks.engineAliases()).stream().sorted().toList());
        assertTrue(ks.engineContainsAlias("CA"));
        assertTrue(ks.engineIsKeyEntry("mykey"));
        assertFalse(ks.engineIsKeyEntry("ca"));
        assertTrue(ks.engineIsCertificateEntry("ca"));
        assertFalse(ks.engineIsCertificateEntry("mykey"));
        // A certificate entry holds no key, so a key lookup on it gives null.
        assertNull(ks.engineGetKey("ca", PASSWORD));
        // The leaf is found through the first certificate of the key entry's chain.
        assertEquals("mykey", ks.engineGetCertificateAlias(leaf));
        // A certificate entry may not replace an existing key entry.
        assertThrows(KeyStoreException.class, () -> ks.engineSetCertificateEntry("mykey", root));

        ks.engineDeleteEntry("ca");
        assertFalse(ks.engineContainsAlias("ca"));
        // other was never stored, so no alias matches it.
        assertNull(ks.engineGetCertificateAlias(other));
        assertEquals(1, ks.engineSize());
    }

    @Test
    void inconsistentChainIsRefused() throws Exception {
        PKCS12KeyStoreS ks = new PKCS12KeyStoreS();
        // leaf was issued by CN=Root, not by CN=Other, so the second certificate did not sign the
        // first.
        assertThrows(KeyStoreException.class,
            () -> ks.engineSetKeyEntry("k", leafPair.getPrivate(), PASSWORD, new Certificate[] {leaf, other}));
        assertThrows(KeyStoreException.class,
            () -> ks.engineSetKeyEntry("k", leafPair.getPrivate(), PASSWORD, new Certificate[] {root, root}));
        // A refused entry must leave nothing behind under its alias.
        assertFalse(ks.engineContainsAlias("k"));
    }

    @Test
    void pathBuilderFindsTheTrustAnchor() throws Exception {
        CertificatePathBuilder builder = new CertificatePathBuilder();
        builder.build(leaf, List.of(leaf, root));
        // The path holds only the leaf, and the self-signed root is reported separately as the
        // trust anchor.
        assertEquals(List.of(leaf), builder.getCertificates());
        assertEquals(root, builder.getTrustedCert());
        // With only the leaf, there is no anchor and the builder throws
        // InvalidAlgorithmParameterException. other is self-signed but did not issue the leaf, and
        // that case must throw CertificateException instead.
        assertThrows(InvalidAlgorithmParameterException.class, () -> new CertificatePathBuilder().build(leaf, List.of(leaf)));
        assertThrows(CertificateException.class, () -> new CertificatePathBuilder().build(leaf, List.of(leaf, other)));
    }
}

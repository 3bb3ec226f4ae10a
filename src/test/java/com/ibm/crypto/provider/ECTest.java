/*
 * Checks the provider's EC support against the JDK's SunEC provider. Named-curve parameters must
 * encode to the same DER as SunEC's and decode from it, and curve points must encode and decode in
 * the 65-byte uncompressed form. The key factory must read SunEC's X.509 and PKCS#8 keys and
 * produce encodings that SunEC reads back. Each test makes its own objects, so the tests share no
 * state. Unknown curve names, malformed encodings and out-of-range private values must raise the
 * standard JCA exceptions.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class ECTest {

    @Test
    void namedCurveParametersEncodeAsSunEcDoes() throws Exception {
        // Each curve is checked both ways: our encoding against SunEC's, then our decoding of
        // SunEC's bytes.
        for (String curve : new String[] {"secp256r1", "secp384r1", "secp521r1"}) {
            AlgorithmParameters ours = AlgorithmParameters.getInstance("EC", IBMJCE.getInstance());
            ours.init(new ECGenParameterSpec(curve));
            AlgorithmParameters jdk = AlgorithmParameters.getInstance("EC", "SunEC");
            jdk.init(new ECGenParameterSpec(curve));
            // The curve name is the assertion message, so a failure names the curve that differs.
            assertArrayEquals(jdk.getEncoded(), ours.getEncoded(), curve);

            AlgorithmParameters back = AlgorithmParameters.getInstance("EC", IBMJCE.getInstance());
            // This instance is initialized from SunEC's DER bytes rather than from a spec, so the
            // decoding path is what gets exercised.
            back.init(jdk.getEncoded());
            assertArrayEquals(jdk.getEncoded(), back.getEncoded());
            ECParameterSpec spec = jdk.getParameterSpec(ECParameterSpec.class);
            // The decimal group order must appear in toString, which shows the decoded curve is
            // the right one and not only that its bytes survived.
            assertTrue(back.toString().contains(spec.getOrder().toString()), back.toString());
        }
        AlgorithmParameters p = AlgorithmParameters.getInstance("EC", IBMJCE.getInstance());
        // An unknown curve name fails as an InvalidParameterSpecException, while the malformed
        // byte inputs below fail as IOException.
        assertThrows(InvalidParameterSpecException.class, () -> p.init(new ECGenParameterSpec("nocurve")));
        // Tag 2 is a DER INTEGER, given where an object identifier is expected.
        assertThrows(IOException.class, () -> p.init(new byte[] {2, 1, 0}));
        assertThrows(IOException.class, () -> p.init(new byte[] {6, 3, 0x2a, 3, 4}), "a curve OID that is not known");
    }

    @Test
    void pointsRoundTripAndMalformedOnesAreRefused() throws Exception {
        ECParameterSpec spec = ECNamedCurve.getECParameterSpec("secp256r1");
        ECPoint g = spec.getGenerator();
        byte[] encoded = ECParameters.encodePoint(g, spec.getCurve());
        // 65 bytes is one prefix byte plus a 32-byte x and a 32-byte y for the 256-bit field.
        assertEquals(65, encoded.length);
        assertEquals(g, ECParameters.decodePoint(encoded, spec.getCurve()));
        // A first byte of 2 marks a compressed point, and decodePoint must refuse it.
        encoded[0] = 2;
        assertThrows(IOException.class, () -> ECParameters.decodePoint(encoded, spec.getCurve()));
        // The uncompressed prefix is followed by only two coordinate bytes, far short of the 64
        // the curve needs.
        assertThrows(IOException.class, () -> ECParameters.decodePoint(new byte[] {4, 1, 2}, spec.getCurve()));
        // Here an unknown name gives null instead of an exception, unlike AlgorithmParameters.init
        // above.
        assertNull(ECNamedCurve.getECParameterSpec("nocurve"));
        assertTrue(ECUtils.isNistPrime(((java.security.spec.ECFieldFp) spec.getCurve().getField()).getP()));
    }

    @Test
    void keyFactoryReadsAndWritesSunEcKeys() throws Exception {
        // The keys come from SunEC, so every encoding that ours reads is a JDK encoding.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "SunEC");
        kpg.initialize(new ECGenParameterSpec("secp384r1"));
        KeyPair kp = kpg.generateKeyPair();
        KeyFactory ours = KeyFactory.getInstance("EC", IBMJCE.getInstance());
        KeyFactory jdk = KeyFactory.getInstance("EC", "SunEC");

        PublicKey pub = ours.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
        PrivateKey priv = ours.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
        // W and S are compared rather than the encodings, so only the decoded values must agree.
        assertEquals(((ECPublicKey) kp.getPublic()).getW(), ((ECPublicKey) pub).getW());
        assertEquals(((ECPrivateKey) kp.getPrivate()).getS(), ((ECPrivateKey) priv).getS());
        assertEquals("EC", pub.getAlgorithm());

        ECParameterSpec spec = ((ECPublicKey) kp.getPublic()).getParams();
        PublicKey fromSpec = ours.generatePublic(new ECPublicKeySpec(((ECPublicKey) kp.getPublic()).getW(), spec));
        PrivateKey privFromSpec = ours.generatePrivate(new ECPrivateKeySpec(((ECPrivateKey) kp.getPrivate()).getS(), spec));
        // Our encoding of a key built from a spec must parse in SunEC to a key equal to SunEC's
        // original.
        assertEquals(kp.getPublic(), jdk.generatePublic(new X509EncodedKeySpec(fromSpec.getEncoded())));
        assertEquals(((ECPrivateKey) kp.getPrivate()).getS(),
            ((ECPrivateKey) jdk.generatePrivate(new PKCS8EncodedKeySpec(privFromSpec.getEncoded()))).getS());
        assertThrows(java.security.spec.InvalidKeySpecException.class,
            () -> ours.generatePublic(new X509EncodedKeySpec(new byte[] {0x30, 0})));
        assertThrows(java.security.spec.InvalidKeySpecException.class,
            () -> ours.generatePrivate(new ECPrivateKeySpec(spec.getOrder().shiftLeft(16), spec)));
    }
}

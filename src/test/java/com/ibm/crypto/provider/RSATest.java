/*
 * Checks the provider's RSA key pair generator, key factory, NONEwithRSA signature, RSA ciphers,
 * PKCS#1 padding and RSACore against the JDK's SunRsaSign and SunJCE. The @BeforeAll method
 * registers the provider and makes one 1024-bit key pair, whose 128-byte modulus sets the block
 * sizes the cipher and padding tests use. Keys, signatures and ciphertexts are checked in both
 * directions: each side's output must be read by the other. Out-of-range sizes and exponents,
 * oversized input, bad padding and unknown padding types must raise the JCA exceptions shown. The
 * last test checks that blinding leaves private-key results equal to a plain modPow.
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
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RSATest {

    /**
     * Shared by every test, which only read it.
     */
    private static KeyPair pair;

    @BeforeAll
    static void keys() throws Exception {
        // Registering the provider lets the lookups below name it as "IBMJCE".
        Security.addProvider(IBMJCE.getInstance());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "IBMJCE");
        kpg.initialize(1024);
        pair = kpg.generateKeyPair();
    }

    @Test
    void keyPairsReadBackInTheJdk() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "IBMJCE");
        // The public exponent is 65539, not the default 65537, and the generated key must carry
        // it.
        kpg.initialize(new RSAKeyGenParameterSpec(2048, BigInteger.valueOf(65537 + 2)));
        KeyPair kp = kpg.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        assertEquals(2048, pub.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(65539), pub.getPublicExponent());

        KeyFactory jdk = KeyFactory.getInstance("RSA", "SunRsaSign");
        PublicKey jdkPub = jdk.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        PrivateKey jdkPriv = jdk.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
        // The JDK's parse of our encodings must equal our keys, for the public and the private
        // key.
        assertEquals(jdkPub, pub);
        assertEquals(jdkPriv, kp.getPrivate());
        assertEquals("RSA", kp.getPrivate().getAlgorithm());
        assertEquals("PKCS#8", kp.getPrivate().getFormat());
        assertEquals("X.509", pub.getFormat());

        KeyFactory ours = KeyFactory.getInstance("RSA", "IBMJCE");
        // Our factory must re-encode a JDK key to the same bytes it was given.
        assertArrayEquals(pub.getEncoded(), ours.generatePublic(new X509EncodedKeySpec(jdkPub.getEncoded())).getEncoded());
        assertArrayEquals(jdkPriv.getEncoded(),
            ours.generatePrivate(new PKCS8EncodedKeySpec(jdkPriv.getEncoded())).getEncoded());
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) jdkPriv;
        // The private key must survive a round trip through RSAPrivateCrtKeySpec unchanged in its
        // encoding.
        assertArrayEquals(jdkPriv.getEncoded(), ours.generatePrivate(ours.getKeySpec(crt, RSAPrivateCrtKeySpec.class)).getEncoded());
        assertArrayEquals(jdkPub.getEncoded(),
            ours.generatePublic(new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent())).getEncoded());
        // A private key from only n and d has no CRT values, but it must still give its exponent
        // back and round-trip through PKCS#8.
        PrivateKey plain = ours.generatePrivate(new RSAPrivateKeySpec(crt.getModulus(), crt.getPrivateExponent()));
        assertEquals(crt.getPrivateExponent(), ours.getKeySpec(plain, RSAPrivateKeySpec.class).getPrivateExponent());
        assertArrayEquals(plain.getEncoded(), ours.generatePrivate(new PKCS8EncodedKeySpec(plain.getEncoded())).getEncoded());
    }

    @Test
    void keySizesOutsideTheBoundsAreRefused() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "IBMJCE");
        assertThrows(InvalidParameterException.class, () -> kpg.initialize(256));
        // 256 is too small, and 1025 is refused although 1024 is accepted in keys().
        assertThrows(InvalidParameterException.class, () -> kpg.initialize(1025));
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> kpg.initialize(new RSAKeyGenParameterSpec(4096, BigInteger.ONE.shiftLeft(70).add(BigInteger.ONE))));
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> kpg.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.ONE)));
        KeyFactory ours = KeyFactory.getInstance("RSA", "IBMJCE");
        assertThrows(java.security.spec.InvalidKeySpecException.class,
            () -> ours.generatePublic(new RSAPublicKeySpec(BigInteger.ONE.shiftLeft(300).add(BigInteger.ONE), BigInteger.valueOf(3))));
    }

    @Test
    void noneWithRsaInteroperatesWithTheJdk() throws Exception {
        byte[] digest = new byte[20];
        for (int i = 0; i < digest.length; i++) {
            // NONEwithRSA signs these 20 bytes as given, without hashing them first.
            digest[i] = (byte) (i * 13);
        }
        Signature ours = Signature.getInstance("NONEwithRSA", "IBMJCE");
        ours.initSign(pair.getPrivate());
        ours.update(digest);
        byte[] sig = ours.sign();

        // SunJCE must verify our signature, and below ours must verify a signature from a
        // SunRsaSign key.
        Signature jdk = Signature.getInstance("NONEwithRSA", "SunJCE");
        jdk.initVerify(pair.getPublic());
        jdk.update(digest);
        assertTrue(jdk.verify(sig));

        KeyPairGenerator jdkGen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        jdkGen.initialize(1024);
        KeyPair jdkPair = jdkGen.generateKeyPair();
        jdk.initSign(jdkPair.getPrivate());
        jdk.update(digest);
        byte[] jdkSig = jdk.sign();
        ours.initVerify(jdkPair.getPublic());
        ours.update(digest);
        assertTrue(ours.verify(jdkSig));

        // verify leaves ours ready to verify again with the same key, so the data with one bit
        // flipped is checked against the same signature and must fail.
        digest[3] ^= 1;
        ours.update(digest);
        assertFalse(ours.verify(jdkSig));
    }

    /** Our cipher's ciphertext is read back by SunJCE's, and SunJCE's by ours (fed in two pieces). */
    private static void interoperates(String ours, String jdk, Key encrypt, Key decrypt, byte[] data) throws Exception {
        Cipher o = Cipher.getInstance(ours, "IBMJCE");
        Cipher j = Cipher.getInstance(jdk, "SunJCE");
        o.init(Cipher.ENCRYPT_MODE, encrypt);
        j.init(Cipher.DECRYPT_MODE, decrypt);
        assertArrayEquals(data, j.doFinal(o.doFinal(data)), ours);
        j.init(Cipher.ENCRYPT_MODE, encrypt);
        byte[] jdkCt = j.doFinal(data);
        o.init(Cipher.DECRYPT_MODE, decrypt);
        o.update(jdkCt, 0, 10);
        assertArrayEquals(data, o.doFinal(jdkCt, 10, jdkCt.length - 10), ours);
    }

    @Test
    void rsaCiphersInteroperateWithTheJdk() throws Exception {
        // 36 bytes is well under the 117-byte PKCS#1 limit of a 128-byte modulus (128 - 11).
        byte[] data = "a premaster secret of 36 bytes long.".getBytes("UTF-8");
        byte[] block = new byte[128];
        block[5] = 42;
        for (String cipher : new String[] {"RSAforSSL", "RSAwithNoPad"}) {
            interoperates(cipher + "/ECB/PKCS1Padding", "RSA/ECB/PKCS1Padding", pair.getPublic(), pair.getPrivate(), data);
            interoperates(cipher + "/ECB/PKCS1Padding", "RSA/ECB/PKCS1Padding", pair.getPrivate(), pair.getPublic(), data);
            // The 128-byte block fills the modulus exactly. Its leading zero bytes keep the value
            // below n, and block[5] = 42 keeps it nonzero.
            interoperates(cipher + "/ECB/NoPadding", "RSA/ECB/NoPadding", pair.getPublic(), pair.getPrivate(), block);
        }
    }

    @Test
    void rsaCipherWrapsAnAesKey() throws Exception {
        SecretKey aes = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");
        Cipher c = Cipher.getInstance("RSAforSSL/ECB/PKCS1Padding", "IBMJCE");
        c.init(Cipher.WRAP_MODE, pair.getPublic());
        byte[] wrapped = c.wrap(aes);
        c.init(Cipher.UNWRAP_MODE, pair.getPrivate());
        assertArrayEquals(aes.getEncoded(), c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
    }

    @Test
    void rsaCipherRefusesTooMuchDataBadBlocksAndUnknownPadding() throws Exception {
        Cipher c = Cipher.getInstance("RSAforSSL/ECB/PKCS1Padding", "IBMJCE");
        c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        // 118 bytes (128 - 10) exceeds the 117-byte PKCS#1 limit by one.
        assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(new byte[128 - 10]));
        Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
        raw.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        // Raw encryption gives a block with no PKCS#1 structure, so decrypting it with padding
        // must fail.
        byte[] notPadded = raw.doFinal(new byte[] {0, 1, 2, 3});
        c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertThrows(BadPaddingException.class, () -> c.doFinal(notPadded));
        // the bare name leaves the subclass's own (hidden) padding, which init refuses
        Cipher bare = Cipher.getInstance("RSAforSSL", "IBMJCE");
        assertThrows(InvalidKeyException.class, () -> bare.init(Cipher.ENCRYPT_MODE, pair.getPublic()));
    }

    @Test
    void pkcs1PaddingChecksItsBlocks() throws Exception {
        RSAPadding type1 = RSAPadding.getInstance(RSAPadding.PAD_BLOCKTYPE_1, 64);
        // The block type 1 layout is 0x00 0x01, a run of 0xff bytes, 0x00, then the data. Three
        // data bytes in 64 put the data at 61 to 63, the separator at 60 and the 0xff run at 2 to
        // 59.
        byte[] padded = type1.pad(new byte[] {7, 8, 9});
        assertEquals(64, padded.length);
        assertEquals(1, padded[1]);
        assertEquals((byte) 0xff, padded[2]);
        assertArrayEquals(new byte[] {7, 8, 9}, type1.unpad(padded));
        // Index 20 lies inside the 0xff run, so 0x11 breaks it.
        padded[20] = 0x11;
        assertThrows(BadPaddingException.class, () -> type1.unpad(padded));

        RSAPadding type2 = RSAPadding.getInstance(RSAPadding.PAD_BLOCKTYPE_2, 64);
        // 53 is the most a 64-byte type 2 block holds (64 - 11), so 54 must fail.
        byte[] p2 = type2.pad(new byte[53]);
        assertArrayEquals(new byte[53], type2.unpad(p2));
        assertThrows(BadPaddingException.class, () -> type2.pad(new byte[54]));
        // The block type byte of p2 is 2, which a type 1 unpad refuses.
        assertThrows(BadPaddingException.class, () -> type1.unpad(p2));
        // Six nonzero padding bytes at 2 to 7 are followed by a zero at 8, so the padding is
        // shorter than the eight bytes PKCS#1 requires.
        byte[] shortPadding = new byte[64];
        shortPadding[1] = 2;
        for (int i = 2; i < 8; i++) {
            shortPadding[i] = 5;
        }
        assertThrows(BadPaddingException.class, () -> type2.unpad(shortPadding));
        assertThrows(InvalidAlgorithmParameterException.class, () -> RSAPadding.getInstance(4, 64));
        // Type 4 is unknown, and type 2 refuses a 32-byte block although it accepts 64.
        assertThrows(InvalidAlgorithmParameterException.class, () -> RSAPadding.getInstance(2, 32));

        RSAPadding raw = RSAPadding.getInstance(RSAPadding.PAD_RAW, 128);
        byte[] em = new byte[128];
        em[127] = (byte) 0xbc;
        // Raw padding must leave a full 128-byte block unchanged both ways.
        assertArrayEquals(em, raw.unpad(raw.pad(em)));
    }

    @Test
    void blindingLeavesPrivateResultsUnchanged() throws Exception {
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) pair.getPrivate();
        BigInteger n = crt.getModulus();
        byte[] m = BigInteger.valueOf(123456789).toByteArray();
        // The reference is m^d mod n done directly with BigInteger, with no CRT and no blinding.
        BigInteger expected = new BigInteger(m).modPow(crt.getPrivateExponent(), n);
        PrivateKey plain = KeyFactory.getInstance("RSA", "IBMJCE")
            .generatePrivate(new RSAPrivateKeySpec(n, crt.getPrivateExponent()));
        // Repeated calls must keep giving the same result, for the CRT key and for the key built
        // from n and d alone.
        for (int i = 0; i < 3; i++) {
            assertEquals(expected, new BigInteger(1, RSACore.rsa(m, crt)));
            assertEquals(expected, new BigInteger(1, RSACore.rsa(m, (java.security.interfaces.RSAPrivateKey) plain)));
        }
        BlindingParameters entry = new BlindingParameters(crt.getPublicExponent(), crt.getPrivateExponent(), n);
        BlindingPair pair1 = entry.nextPair(crt.getPublicExponent(), crt.getPrivateExponent(), n);
        // Multiplying by before, raising to d and multiplying by after must give m^d mod n, so
        // after has to undo what before does.
        assertEquals(expected, new BigInteger(m).multiply(pair1.before).mod(n).modPow(crt.getPrivateExponent(), n).multiply(pair1.after).mod(n));
        assertNull(entry.nextPair(null, crt.getPrivateExponent(), n));
        // nextPair gives null when the public exponent is null or the private exponent differs
        // from the one the entry was made with.
        assertNull(entry.nextPair(crt.getPublicExponent(), crt.getPrivateExponent().add(BigInteger.TWO), n));
        // An input equal to the modulus is not below n and must be refused.
        assertThrows(BadPaddingException.class, () -> RSACore.rsa(n.toByteArray(), crt));
    }
}

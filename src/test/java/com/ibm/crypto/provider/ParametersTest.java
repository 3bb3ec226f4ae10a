/*
 * Checks the provider's AlgorithmParameters for block-cipher IVs, DSA and GCM against SunJCE and
 * SUN. IV and DSA parameters must produce the same DER as the JDK, decode it, and re-encode to the
 * same bytes. IV lengths that do not fit the cipher's block, spec types of the wrong kind, and
 * malformed DER must be refused. GCM parameters only give their spec back and have no encoding.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class ParametersTest {

    private static AlgorithmParameters params(String name) throws Exception {
        // Binds to the provider instance directly, so no Security registration is needed.
        return AlgorithmParameters.getInstance(name, IBMJCE.getInstance());
    }

    private static byte[] iv(int length) {
        byte[] iv = new byte[length];
        for (int i = 0; i < length; i++) {
            // The bytes run 1, 8, 15, ..., so the hex form of any IV here begins "01 08 0F", which
            // the check below looks for.
            iv[i] = (byte) (i * 7 + 1);
        }
        return iv;
    }

    @Test
    void ivParametersRoundTripThroughDer() throws Exception {
        String[] names = {"AES", "Blowfish", "DES", "DESede"};
        // Paired by index with names: AES has a 16-byte block and the other three have 8-byte
        // blocks.
        int[] lengths = {16, 8, 8, 8};
        for (int n = 0; n < names.length; n++) {
            AlgorithmParameters p = params(names[n]);
            p.init(new IvParameterSpec(iv(lengths[n])));
            byte[] der = p.getEncoded();
            AlgorithmParameters jdk = AlgorithmParameters.getInstance(names[n], "SunJCE");
            jdk.init(new IvParameterSpec(iv(lengths[n])));
            // The algorithm name is the message, so a failing cipher is named.
            assertArrayEquals(jdk.getEncoded(), der, names[n]);
            AlgorithmParameters back = params(names[n]);
            back.init(der);
            // Decoding our own DER and encoding it again must give the same bytes.
            assertArrayEquals(der, back.getEncoded());
            assertTrue(back.toString().contains("01 08 0F"), back.toString());
        }
    }

    @Test
    void wrongIvLengthsAreRefused() throws Exception {
        // AES refuses 8 bytes, DES refuses 16, DESede refuses 7 and Blowfish refuses 9, each the
        // wrong length for its block. DES parameters also refuse a GCM spec.
        assertThrows(InvalidParameterSpecException.class, () -> params("AES").init(new IvParameterSpec(iv(8))));
        assertThrows(InvalidParameterSpecException.class, () -> params("DES").init(new IvParameterSpec(iv(16))));
        assertThrows(InvalidParameterSpecException.class, () -> params("DESede").init(new IvParameterSpec(iv(7))));
        assertThrows(InvalidParameterSpecException.class, () -> params("Blowfish").init(new IvParameterSpec(iv(9))));
        assertThrows(InvalidParameterSpecException.class, () -> params("DES").init(new GCMParameterSpec(128, iv(8))));
        // an OCTET STRING of the wrong length, and one followed by extra bytes
        assertThrows(IOException.class, () -> params("AES").init(new byte[] {4, 8, 1, 2, 3, 4, 5, 6, 7, 8}));
        // The 8-byte OCTET STRING fits DES, so only the trailing zero byte makes this input fail.
        assertThrows(IOException.class, () -> params("DES").init(new byte[] {4, 8, 1, 2, 3, 4, 5, 6, 7, 8, 0}));
    }

    @Test
    void dsaParametersEncodeAsTheJdkDoes() throws Exception {
        AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("DSA", "SUN");
        gen.init(1024);
        // The SUN provider generates p, q and g, so the reference encoding comes from the JDK.
        DSAParameterSpec spec = gen.generateParameters().getParameterSpec(DSAParameterSpec.class);
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA", "SUN");
        jdk.init(spec);

        AlgorithmParameters p = params("DSA");
        p.init(spec);
        assertArrayEquals(jdk.getEncoded(), p.getEncoded());

        AlgorithmParameters back = params("DSA");
        back.init(jdk.getEncoded());
        assertArrayEquals(jdk.getEncoded(), back.getEncoded());
        // The decoded q must appear in decimal in toString.
        assertTrue(back.toString().contains(spec.getQ().toString()));
        // not a SEQUENCE, and a SEQUENCE with a fourth INTEGER
        assertThrows(IOException.class, () -> params("DSA").init(new byte[] {2, 1, 5}));
        assertThrows(IOException.class, () -> params("DSA").init(new byte[] {0x30, 12, 2, 1, 1, 2, 1, 2, 2, 1, 3, 2, 1, 4}));
    }

    @Test
    void gcmParametersGiveTheSpecBackAndRefuseEncoding() throws Exception {
        AlgorithmParameters p = params("GCM");
        // The spec carries a 96-bit tag length and a 12-byte IV.
        p.init(new GCMParameterSpec(96, iv(12)));
        GCMParameterSpec spec = p.getParameterSpec(GCMParameterSpec.class);
        assertEquals(96, spec.getTLen());
        assertArrayEquals(iv(12), spec.getIV());
        // These GCM parameters have no encoded form, so getEncoded throws.
        assertThrows(IOException.class, p::getEncoded);
        assertThrows(InvalidParameterSpecException.class, () -> p.getParameterSpec(IvParameterSpec.class));
        // Only GCMParameterSpec is accepted, both going in and coming out.
        assertThrows(InvalidParameterSpecException.class, () -> params("GCM").init(new IvParameterSpec(iv(12))));
    }
}

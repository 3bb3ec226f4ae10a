/*
 * Checks the IBMJCE secret key factories for Mars, RC2, RC4, ARCFOUR and Seal. Each factory must
 * give back the same raw bytes from its own key spec and from a plain SecretKeySpec, and must
 * return its own key unchanged from translateKey. The key specs must reject bad lengths, and the
 * Mars factory must reject a wrong-length SecretKeySpec and another algorithm's spec.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SecretKeyFactoryTest {

    /**
     * Fills 1, 2, …, length, so two calls with the same length give equal arrays; values past 127
     * wrap, e.g. index 255 gives (byte) 256 = 0.
     */
    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i + 1);
        }
        return b;
    }

    /**
     * assertSame requires translateKey to hand back the very key object when the key already comes
     * from this factory, not a copy of it.
     */
    private static void makesAndTranslates(String name, KeySpec ownSpec, byte[] raw) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance(name, IBMJCE.getInstance());
        SecretKey fromOwn = f.generateSecret(ownSpec);
        assertArrayEquals(raw, fromOwn.getEncoded(), name);
        SecretKey fromRaw = f.generateSecret(new SecretKeySpec(raw, name));
        assertArrayEquals(raw, fromRaw.getEncoded(), name);
        assertSame(fromOwn, f.translateKey(fromOwn), name);
    }

    @Test
    void factoriesMakeAndTranslateTheirKeys() throws Exception {
        // The spec and the expected bytes come from separate bytes() calls, so array content is
        // compared, not one shared array.
        for (int length : new int[] {16, 24, 32}) {
            makesAndTranslates("Mars", new MarsKeySpec(bytes(length)), bytes(length));
        }
        makesAndTranslates("RC2", new RC2KeySpec(bytes(16)), bytes(16));
        makesAndTranslates("RC4", new RC4KeySpec(bytes(16)), bytes(16));
        // ARCFOUR is built from an RC4 spec, and the 5-byte key checks that this short length is
        // accepted.
        makesAndTranslates("ARCFOUR", new RC4KeySpec(bytes(5)), bytes(5));
        makesAndTranslates("Seal", new SealKeySpec(bytes(20)), bytes(20));
    }

    @Test
    void wrongKeyLengthsAreRefused() throws Exception {
        // 20 bytes falls between Mars's 16 and 24; these bad inputs must fail in the spec
        // constructors themselves, before any factory is involved.
        assertThrows(InvalidKeyException.class, () -> new MarsKeySpec(bytes(20)));
        assertThrows(InvalidKeyException.class, () -> new MarsKeySpec(null));
        assertThrows(InvalidKeyException.class, () -> new RC2KeySpec(new byte[0]));
        assertThrows(InvalidKeyException.class, () -> new RC4KeySpec(bytes(257)));
        assertThrows(InvalidKeyException.class, () -> new SealKeySpec(bytes(19)));
        SecretKeyFactory mars = SecretKeyFactory.getInstance("Mars", IBMJCE.getInstance());
        // For a plain SecretKeySpec, the factory must check the length itself, and must refuse
        // another algorithm's spec, both with InvalidKeySpecException.
        assertThrows(InvalidKeySpecException.class, () -> mars.generateSecret(new SecretKeySpec(bytes(20), "Mars")));
        assertThrows(InvalidKeySpecException.class, () -> mars.generateSecret(new RC4KeySpec(bytes(16))));
    }
}

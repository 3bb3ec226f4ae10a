/*
 * Converts RSA keys between the provider's own key classes, other providers' keys and the JCA key
 * specs, and checks key sizes. Keys from another provider, raw X.509 or PKCS#8 encodings, and RSA
 * specs all end as one of the same-package RSAPublicKey, RSAPrivateKey or RSAPrivateCrtKey
 * classes. The conversion runs either through toRSAKey or through those classes' constructors. The
 * spec methods rethrow the constructors' InvalidKeyException as InvalidKeySpecException and keep
 * it as the cause. checkKeyLengths holds the modulus and exponent limits, and its two-argument
 * form applies the default bounds.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The RSA key factory: keys from X.509, PKCS#8 and RSA key specs, their specs back, keys of other
 * providers translated into the provider's own RSA key classes, and the key length rules.
 */
public final class RSAKeyFactory extends KeyFactorySpi {

    /**
     * Default modulus bounds in bits for the two-argument checkKeyLengths; a key of exactly 512 or
     * 65536 bits passes.
     */
    static final int MIN_MODLEN = 512;
    static final int MAX_MODLEN = 65536;
    /** Above this modulus length the public exponent may have at most 64 bits. */
    static final int MAX_RESTRICTED_MODLEN = 3072;

    /** Checks a key's modulus length, and its public exponent where it has one. */
    static void checkKeyLengths(int bits, BigInteger exponent) throws InvalidKeyException {
        checkKeyLengths(bits, exponent, MIN_MODLEN, MAX_MODLEN);
    }

    /**
     * A min or max of zero or less turns that bound off, and a null exponent skips the exponent
     * rule. Example: 4096 bits with a 65-bit exponent fails the last test, while 3072 bits with
     * the same exponent passes because the rule starts above 3072.
     */
    static void checkKeyLengths(int bits, BigInteger exponent, int min, int max) throws InvalidKeyException {
        if (min > 0 && bits < min) {
            throw new InvalidKeyException("RSA keys must be at least " + min + " bits long");
        }
        if (max > 0 && bits > max) {
            throw new InvalidKeyException("RSA keys must be no longer than " + max + " bits");
        }
        if (exponent != null && bits > MAX_RESTRICTED_MODLEN && exponent.bitLength() > 64) {
            throw new InvalidKeyException("RSA exponents may be at most 64 bits long for moduli above "
                + MAX_RESTRICTED_MODLEN + " bits");
        }
    }

    /** The key as one of the provider's RSA key classes. */
    static RSAKey toRSAKey(Key key) throws InvalidKeyException {
        // Keys of the provider's own classes pass through unchanged; the unqualified names here
        // are the same-package classes, not the JDK interfaces.
        if (key instanceof RSAPublicKey || key instanceof RSAPrivateKey || key instanceof RSAPrivateCrtKey) {
            return (RSAKey) key;
        }
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
            return new RSAPublicKey(k.getModulus(), k.getPublicExponent());
        }
        // The CRT interface is tested before the plain private one because it extends it; in the
        // other order a CRT key would lose its primes.
        if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
            java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) key;
            return new RSAPrivateCrtKey(k.getModulus(), k.getPrivateExponent(), k.getPublicExponent(),
                k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
        }
        if (key instanceof java.security.interfaces.RSAPrivateKey) {
            java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) key;
            return new RSAPrivateKey(k.getModulus(), k.getPrivateExponent());
        }
        // A key implementing none of the interfaces is accepted only through its encoding, which
        // needs algorithm RSA in any case and a non-null encoding. Any other format, or a null
        // key, falls through to the exception, whose message then shows null.
        if (key != null && "RSA".equalsIgnoreCase(key.getAlgorithm()) && key.getEncoded() != null) {
            if ("X.509".equals(key.getFormat())) {
                return new RSAPublicKey(key.getEncoded());
            }
            if ("PKCS#8".equals(key.getFormat())) {
                return privateKey(key.getEncoded());
            }
        }
        throw new InvalidKeyException("Not an RSA key: " + (key == null ? null : key.getAlgorithm()));
    }

    /** A PKCS#8 RSA key: a CRT key when it holds the CRT numbers, else a plain one. */
    private static RSAKey privateKey(byte[] encoded) throws InvalidKeyException {
        // Any InvalidKeyException from the CRT parse leads to the plain parse; only a failure of
        // the plain parse reaches the caller.
        try {
            return new RSAPrivateCrtKey(encoded);
        } catch (InvalidKeyException e) {
            return new RSAPrivateKey(encoded);
        }
    }

    /**
     * A null spec or any other spec type matches neither instanceof test and ends in the
     * unsupported message.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof X509EncodedKeySpec) {
                return new RSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
            }
            if (keySpec instanceof RSAPublicKeySpec) {
                RSAPublicKeySpec spec = (RSAPublicKeySpec) keySpec;
                return new RSAPublicKey(spec.getModulus(), spec.getPublicExponent());
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Only RSAPublicKeySpec and X509EncodedKeySpec are supported");
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                return (PrivateKey) privateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
            }
            // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so it must be tested first or CRT
            // specs would build plain keys.
            if (keySpec instanceof RSAPrivateCrtKeySpec) {
                RSAPrivateCrtKeySpec spec = (RSAPrivateCrtKeySpec) keySpec;
                return new RSAPrivateCrtKey(spec.getModulus(), spec.getPrivateExponent(), spec.getPublicExponent(),
                    spec.getPrimeP(), spec.getPrimeQ(), spec.getPrimeExponentP(), spec.getPrimeExponentQ(),
                    spec.getCrtCoefficient());
            }
            if (keySpec instanceof RSAPrivateKeySpec) {
                RSAPrivateKeySpec spec = (RSAPrivateKeySpec) keySpec;
                return new RSAPrivateKey(spec.getModulus(), spec.getPrivateExponent());
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Only RSAPrivate(Crt)KeySpec and PKCS8EncodedKeySpec are supported");
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        try {
            // Keys are first brought into the provider's classes, so specs are always read from
            // those classes; a non-RSA key becomes an InvalidKeySpecException.
            key = (Key) toRSAKey(key);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
            // isAssignableFrom lets a caller ask for a supertype. Asking for KeySpec.class returns
            // an RSAPublicKeySpec here, and a PKCS8EncodedKeySpec in the private branch, because
            // those are tested first.
            if (keySpec.isAssignableFrom(RSAPublicKeySpec.class)) {
                return keySpec.cast(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
            }
            if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
            }
        } else {
            // Any key that does not implement the JDK public-key interface is taken as private.
            if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
            }
            // Asking for RSAPrivateCrtKeySpec with a non-CRT key fails both this test and the
            // next, since RSAPrivateKeySpec is not assignable to it, and ends in the unsupported
            // exception.
            if (key instanceof java.security.interfaces.RSAPrivateCrtKey
                && keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
                java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) key;
                return keySpec.cast(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                    k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
                    k.getPrimeExponentQ(), k.getCrtCoefficient()));
            }
            if (keySpec.isAssignableFrom(RSAPrivateKeySpec.class)) {
                java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) key;
                return keySpec.cast(new RSAPrivateKeySpec(k.getModulus(), k.getPrivateExponent()));
            }
        }
        throw new InvalidKeySpecException("Unsupported key spec " + keySpec.getName());
    }

    /**
     * Same conversion as toRSAKey, reached through KeyFactory.translateKey.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        return (Key) toRSAKey(key);
    }
}

package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Elliptic curve helpers: prime fields, curves over them, and the NIST primes. The nist flags name
 * the curves whose field has a NIST prime; the JDK's arithmetic serves them all alike.
 */
final class ECUtils {

    private static final BigInteger[] NIST_PRIMES = {
        BigInteger.TWO.pow(192).subtract(BigInteger.TWO.pow(64)).subtract(BigInteger.ONE),
        BigInteger.TWO.pow(224).subtract(BigInteger.TWO.pow(96)).add(BigInteger.ONE),
        BigInteger.TWO.pow(256).subtract(BigInteger.TWO.pow(224)).add(BigInteger.TWO.pow(192))
            .add(BigInteger.TWO.pow(96)).subtract(BigInteger.ONE),
        BigInteger.TWO.pow(384).subtract(BigInteger.TWO.pow(128)).subtract(BigInteger.TWO.pow(96))
            .add(BigInteger.TWO.pow(32)).subtract(BigInteger.ONE),
        BigInteger.TWO.pow(521).subtract(BigInteger.ONE),
    };

    private ECUtils() {
    }

    /** The spec with its curve over a PrimeField, when its field is a prime field. */
    static ECParameterSpec getPrimeParameterSpec(ECParameterSpec spec) {
        EllipticCurve curve = spec.getCurve();
        if (curve.getField() instanceof PrimeField || !(curve.getField() instanceof ECFieldFp)) {
            return spec;
        }
        PrimeField field = new PrimeField(((ECFieldFp) curve.getField()).getP());
        EllipticCurve primeCurve = new EllipticCurve(field, curve.getA(), curve.getB(), curve.getSeed());
        return new ECParameterSpec(primeCurve, spec.getGenerator(), spec.getOrder(), spec.getCofactor());
    }

    /** The point's text. */
    static String pointToString(ECPoint point) {
        if (point == ECPoint.POINT_INFINITY) {
            return "(infinity)";
        }
        return "(" + point.getAffineX().toString(16) + ", " + point.getAffineY().toString(16) + ")";
    }

    static boolean isNistPrime(BigInteger p) {
        for (BigInteger prime : NIST_PRIMES) {
            if (prime.equals(p)) {
                return true;
            }
        }
        return false;
    }

    static EllipticCurve getCurve(PrimeField field, BigInteger a, BigInteger b, boolean nist) {
        return new EllipticCurve(field, a, b);
    }

    static EllipticCurve getCurve(PrimeField field, BigInteger a, BigInteger b, byte[] seed, boolean nist) {
        return new EllipticCurve(field, a, b, seed);
    }

    static ECField getField(int bits, BigInteger p, boolean nist) {
        return new PrimeField(p);
    }
}

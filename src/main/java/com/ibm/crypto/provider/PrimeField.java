package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;

/**
 * The prime field GF(p) of an elliptic curve.
 */
final class PrimeField extends ECFieldFp {

    PrimeField(BigInteger p) {
        super(p);
    }
}

package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * One RSA blinding pair: RSACore multiplies a in before the private operation and b in after it.
 */
final class ab {

    final BigInteger a;
    final BigInteger b;

    ab(BigInteger a, BigInteger b) {
        this.a = a;
        this.b = b;
    }
}

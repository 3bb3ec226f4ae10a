package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * One RSA blinding pair: RSACore multiplies a in before the private operation and b in after it.
 */
final class BlindingPair {

    final BigInteger before;
    final BigInteger after;

    BlindingPair(BigInteger a, BigInteger b) {
        this.before = a;
        this.after = b;
    }
}

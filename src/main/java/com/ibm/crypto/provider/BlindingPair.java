package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * One RSA blinding pair: RSACore multiplies before in ahead of the private operation and after in after it.
 */
final class BlindingPair {

    final BigInteger before;
    final BigInteger after;

    BlindingPair(BigInteger before, BigInteger after) {
        this.before = before;
        this.after = after;
    }
}

package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * RSA blinding for one modulus. With the public exponent e, the pair is (r^e, r^-1); without it,
 * (r, r^-d). Either leaves (m * a)^d * b equal to m^d mod n. Each use squares the pair for the next.
 */
final class BlindingParameters {

    private final BigInteger e;
    private final BigInteger d;
    private final BigInteger n;
    private BigInteger before;
    private BigInteger after;

    BlindingParameters(BigInteger e, BigInteger d, BigInteger n) {
        this.e = e;
        this.d = d;
        this.n = n;
        BigInteger r;
        do {
            r = new BigInteger(n.bitLength() - 1, JCAUtil.getSecureRandom());
        } while (r.compareTo(BigInteger.ONE) <= 0 || !r.gcd(n).equals(BigInteger.ONE));
        if (e != null) {
            before = r.modPow(e, n);
            after = r.modInverse(n);
        } else {
            before = r;
            after = r.modPow(d, n).modInverse(n);
        }
    }

    /** The next blinding pair, or null when this entry was made for other numbers. */
    synchronized BlindingPair nextPair(BigInteger e, BigInteger d, BigInteger n) {
        if (!this.n.equals(n) || !this.d.equals(d) || (e == null ? this.e != null : !e.equals(this.e))) {
            return null;
        }
        BlindingPair pair = new BlindingPair(before, after);
        before = before.multiply(before).mod(n);
        after = after.multiply(after).mod(n);
        return pair;
    }
}

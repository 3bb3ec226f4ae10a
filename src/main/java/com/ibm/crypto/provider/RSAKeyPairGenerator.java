/*
 * Generates RSA key pairs for the Java security provider framework. An initialize call fixes the
 * modulus size, public exponent and random source. generateKeyPair then draws two random primes of
 * half that size until their product has exactly the requested bit length and the exponent is
 * coprime to (p-1)(q-1), and returns a public key plus a CRT private key. Without any initialize
 * call it uses 2048 bits, exponent F4 and a lazily created random source.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi {

    /**
     * Null until an initialize call sets it; generateKeyPair falls back to F4 in that case.
     */
    private BigInteger publicExponent;
    /**
     * Modulus length in bits; generateKeyPair splits it evenly between the two primes.
     */
    private int keySize = 2048;

    /**
     * Package-visible; stays null until set by initialize or filled in on the first
     * generateKeyPair call.
     */
    SecureRandom random = null;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Only RSAKeyGenParameterSpec is accepted; a null params also fails here because
        // instanceof is false for null.
        if (!(params instanceof RSAKeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException(strings[7]);
        }
        RSAKeyGenParameterSpec paramsSpec = (RSAKeyGenParameterSpec) params;

        int newSize = paramsSpec.getKeysize();
        this.publicExponent = paramsSpec
                .getPublicExponent();
        this.random = random;

        // The key size must be whole bytes, e.g. 2050 fails since 2050 % 8 = 2.
        if (newSize % 8 != 0) {
            throw new InvalidAlgorithmParameterException(strings[9]);
        }
        try {
            // The caller's exponent, possibly still null here, is range-checked against the
            // factory limits, and the checked key exception is rewrapped as the
            // algorithm-parameter kind.
            RSAKeyFactory.checkKeyLengths(newSize,
                    this.publicExponent, RSAKeyFactory.MIN_MODLEN,
                    RSAKeyFactory.MAX_MODLEN);
        } catch (InvalidKeyException ike) {
            throw new InvalidAlgorithmParameterException(strings[8], ike);
        }

        this.keySize = newSize;

        // A spec without an exponent gets F4 (65537); otherwise the exponent must be at least F0
        // (3) and no longer in bits than the modulus.
        if (this.publicExponent == null) {
            this.publicExponent = RSAKeyGenParameterSpec.F4;
        } else {
            if (this.publicExponent.compareTo(RSAKeyGenParameterSpec.F0) < 0) {
                throw new InvalidAlgorithmParameterException(strings[6]);
            }
            if (this.publicExponent.bitLength() > newSize) {
                throw new InvalidAlgorithmParameterException(strings[5]);
            }
        }
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        if (keySize % 8 != 0) {
            throw new InvalidParameterException(strings[0]);
        }
        try {
            RSAKeyFactory.checkKeyLengths(keySize,
                    RSAKeyGenParameterSpec.F4, RSAKeyFactory.MIN_MODLEN,
                    RSAKeyFactory.MAX_MODLEN);
        } catch (InvalidKeyException ike) {
            // This override cannot throw checked exceptions, so the failure becomes an unchecked
            // InvalidParameterException carrying the original message.
            throw new InvalidParameterException(ike.getMessage());
        }
        this.keySize = keySize;
        this.random = random;
        this.publicExponent = RSAKeyGenParameterSpec.F4;
    }

    public void initialize(int keySize) {

        if (keySize % 8 != 0) {
            throw new InvalidParameterException(strings[3]);
        }
        this.keySize = keySize;

        try {
            // Prefers a named SecureRandom algorithm and falls back to the platform default if
            // that algorithm is unavailable.
            this.random = SecureRandom.getInstance(strings[1]);
        } catch (NoSuchAlgorithmException e) {
            this.random = new SecureRandom();
        }
        this.publicExponent = RSAKeyGenParameterSpec.F4;
        try {
            RSAKeyFactory.checkKeyLengths(this.keySize,
                    this.publicExponent, RSAKeyFactory.MIN_MODLEN,
                    RSAKeyFactory.MAX_MODLEN);
        } catch (InvalidKeyException e) {
            throw new InvalidParameterException(strings[2]);
        }
    }

    @Override
    public KeyPair generateKeyPair() {

        // Supplies a random source when no initialize call provided one, so generation works with
        // the defaults alone.
        if (random == null) {
            try {
                random = SecureRandom.getInstance(strings[4]);
            } catch (NoSuchAlgorithmException e) {
                random = new SecureRandom();
            }
        }

        BigInteger publicExponent = null;
        if (this.publicExponent != null) {
            publicExponent = this.publicExponent;
        } else {
            publicExponent = RSAKeyGenParameterSpec.F4;
        }

        while (true) {
            // Each prime has keySize/2 bits with certainty 10, so a composite passes with
            // probability at most 2^-10; for 2048 both primes are 1024 bits.
            BigInteger p = new BigInteger(keySize / 2, 10, random);
            BigInteger q = new BigInteger(keySize / 2, 10, random);
            BigInteger n = p.multiply(q);

            // Two 1024-bit primes give a 2047- or 2048-bit product; a 2047-bit result is discarded
            // and both primes are drawn again.
            if (n.bitLength() != keySize) {
                continue;
            }

            BigInteger p1 = p.subtract(BigInteger.ONE);
            BigInteger q1 = q.subtract(BigInteger.ONE);
            BigInteger phi = p1.multiply(q1);

            // The inverse of e exists only when e is coprime to phi; with e = 65537, a prime p
            // with p-1 divisible by 65537 forces a retry.
            if (!publicExponent.gcd(phi).equals(BigInteger.ONE)) {
                continue;
            }

            // d satisfies e*d ≡ 1 (mod phi).
            BigInteger privateExponent = publicExponent.modInverse(phi);

            // calculate private CRT numbers
            BigInteger pe = privateExponent.mod(p1);
            BigInteger qe = privateExponent.mod(q1);
            // These values let private-key operations work mod p and q separately: pe = d mod
            // (p-1), qe = d mod (q-1), coeff = q^-1 mod p.
            BigInteger coeff = q.modInverse(p);
            try {
                // generateKeyPair declares no checked exceptions, so a key constructor's
                // InvalidKeyException is rethrown as an unchecked ProviderException.
                PublicKey publicKey = new RSAPublicKey(n, publicExponent);

                PrivateKey privateKey = new RSAPrivateCrtKey(n, privateExponent,
                        publicExponent, p, q, pe, qe, coeff);

                return new KeyPair(publicKey, privateKey);
            } catch (InvalidKeyException e) {
                // this shouldn't happen
                throw new ProviderException(e.getMessage());
            }
        }
    }

    /**
     * Ten messages used by the validation paths above, filled once by the static initializer.
     */
    private static final String[] strings;

    // message strings are stored XOR-masked and decoded on class load
    static {
        // A state machine in which j starts at -1, so the default branch fills index 0. Each case
        // k then fills index k+1 and advances j, and case 9 ends the loop after index 9 is set.
        String[] array = new String[10];
        int j = -1;
        String string = "";
        loop: while (true) {
            switch (j) {
            case 0: {
                array[1] = decode(string);
                j = 1;
                string = "";
                break;
            }
            case 1: {
                array[2] = decode(string);
                j = 2;
                string = "";
                break;
            }
            case 2: {
                array[3] = decode(string);
                j = 3;
                string = "";
                break;
            }
            case 3: {
                array[4] = decode(string);
                j = 4;
                string = "";
                break;
            }
            case 4: {
                array[5] = decode(string);
                j = 5;
                string = "";
                break;
            }
            case 5: {
                array[6] = decode(string);
                j = 6;
                string = "";
                break;
            }
            case 6: {
                array[7] = decode(string);
                j = 7;
                string = "";
                break;
            }
            case 7: {
                array[8] = decode(string);
                j = 8;
                string = "";
                break;
            }
            case 8: {
                array[9] = decode(string);
                string = "";
                j = 9;
                break;
            }
            case 9: {
                break loop;
            }
            default: {
                array[0] = decode(string);
                j = 0;
                string = "";
            }
            }
        }
        strings = array;
    }

    /**
     * XORs each character with a key that cycles every five positions, e.g. position 7 gives 7 % 5
     * = 2 and so key 12.
     */
    private static String decode(String string) {
        char[] charArray = string.toCharArray();
        int n2;
        int n = charArray.length;

        for (int x = 0; n > x; ++x) {
            char next = charArray[x];
            switch (x % 5) {
            case 0:
                n2 = 74;
                break;
            case 1:
                n2 = 24;
                break;
            case 2:
                n2 = 12;
                break;
            case 3:
                n2 = 97;
                break;
            default:
                n2 = 77;
            }
            charArray[x] = (char) (next ^ n2);
        }

        // Interning makes equal decoded messages share one String instance.
        return new String(charArray).intern();
    }
}

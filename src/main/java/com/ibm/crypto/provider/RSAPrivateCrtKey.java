/*
 * Holds an RSA private key in Chinese-remainder form, kept both as eight BigInteger fields and as
 * a DER sequence in the inherited key bytes. The component constructor fills in zero-valued parts
 * through completeComponents and checks the key size. It then writes version 0 and the eight
 * numbers as nine INTEGERs in PKCS#1 order before calling encode(). The byte-array constructor
 * runs the inherited decode and then the size check, which reads modulus and publicExponent, and
 * parseKeyBits reads the same nine INTEGERs back in the written order.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.security.auth.DestroyFailedException;

final class RSAPrivateCrtKey extends PrivateKeyInfo
  implements java.security.interfaces.RSAPrivateCrtKey, Serializable
{
  static final long serialVersionUID = 4979297236007557055L;
  /**
   * Zero for keys built from components; parseKeyBits overwrites it with the version found in the
   * encoding.
   */
  private BigInteger version = BigInteger.ZERO;
  private BigInteger modulus;
  private BigInteger publicExponent;
  private BigInteger privateExponent;
  private BigInteger primeP;
  private BigInteger primeQ;
  private BigInteger primeExponentP;
  private BigInteger primeExponentQ;
  private BigInteger crtCoefficient;
  /**
   * Filled once in the static block; index 0 is the trailing-data message, 1 the parse-failure
   * prefix, 2 the completion-failure prefix and 3 the encoding-failure prefix.
   */
  private static final String[] strings;

  public RSAPrivateCrtKey(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient)
    throws InvalidKeyException
  {
    this.algid = new AlgIdRSA();

    // A zero component is treated as missing and derived from the others.
    byte[][] components = new byte[8][];

    // toByteArray gives the signed big-endian form, and completeComponents reads it back as
    // unsigned, which yields the same value for any positive input.
    components[0] = (modulus.compareTo(BigInteger.ZERO) == 0 ? null : modulus.toByteArray());

    components[1] = (privateExponent.compareTo(BigInteger.ZERO) == 0 ? null : privateExponent.toByteArray());

    components[2] = (publicExponent.compareTo(BigInteger.ZERO) == 0 ? null : publicExponent.toByteArray());

    components[3] = (primeP.compareTo(BigInteger.ZERO) == 0 ? null : primeP.toByteArray());

    components[4] = (primeQ.compareTo(BigInteger.ZERO) == 0 ? null : primeQ.toByteArray());

    components[5] = (primeExponentP.compareTo(BigInteger.ZERO) == 0 ? null : primeExponentP.toByteArray());

    components[6] = (primeExponentQ.compareTo(BigInteger.ZERO) == 0 ? null : primeExponentQ.toByteArray());

    components[7] = (crtCoefficient.compareTo(BigInteger.ZERO) == 0 ? null : crtCoefficient.toByteArray());
    try
    {
      // p and q must be non-zero, and d and e must not both be zero; otherwise, or when modInverse
      // finds no inverse, completion throws and the exception becomes an InvalidKeyException.
      completeComponents(components);
    } catch (Exception e) {
      throw new InvalidKeyException(strings[2] + e.getMessage());
    }

    // Completed bytes are positive two's-complement, so a signed read gives back the completed
    // values.
    this.modulus = new BigInteger(components[0]);
    this.privateExponent = new BigInteger(components[1]);
    this.publicExponent = new BigInteger(components[2]);
    this.primeP = new BigInteger(components[3]);
    this.primeQ = new BigInteger(components[4]);
    this.primeExponentP = new BigInteger(components[5]);
    this.primeExponentQ = new BigInteger(components[6]);
    this.crtCoefficient = new BigInteger(components[7]);

    // The size check runs on the completed values, after e may have been derived.
    RSAKeyFactory.checkKeyLengths(this.modulus.bitLength(), this.publicExponent);
    try
    {
      DerValue[] values = new DerValue[9];

      // Tag 2 is the DER INTEGER tag; PKCS#1 order puts e before d, unlike this constructor's
      // parameter order.
      values[0] = new DerValue((byte) 2, this.version.toByteArray());

      values[1] = new DerValue((byte) 2, this.modulus.toByteArray());

      values[2] = new DerValue((byte) 2, this.publicExponent.toByteArray());

      values[3] = new DerValue((byte) 2, this.privateExponent.toByteArray());

      values[4] = new DerValue((byte) 2, this.primeP.toByteArray());

      values[5] = new DerValue((byte) 2, this.primeQ.toByteArray());

      values[6] = new DerValue((byte) 2, this.primeExponentP.toByteArray());

      values[7] = new DerValue((byte) 2, this.primeExponentQ.toByteArray());

      values[8] = new DerValue((byte) 2, this.crtCoefficient.toByteArray());

      DerOutputStream stream = new DerOutputStream();
      stream.putSequence(values);
      this.key = stream.toByteArray();
      // encode() comes last, once algid and key hold their final values.
      encode(); } catch (IOException e) {
      throw new InvalidKeyException(strings[3] + e.getMessage());
    }
  }

  public RSAPrivateCrtKey(byte[] encoded)
    throws InvalidKeyException
  {
    try
    {
      decode(encoded);
      RSAKeyFactory.checkKeyLengths(this.modulus.bitLength(), this.publicExponent);
    } catch (IOException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  public BigInteger getModulus()
  {
    return this.modulus;
  }

  public BigInteger getPrivateExponent()
  {
    return this.privateExponent;
  }

  public BigInteger getPublicExponent()
  {
    return this.publicExponent;
  }

  public BigInteger getPrimeP()
  {
    return this.primeP;
  }

  public BigInteger getPrimeQ()
  {
    return this.primeQ;
  }

  public BigInteger getPrimeExponentP()
  {
    return this.primeExponentP;
  }

  public BigInteger getPrimeExponentQ()
  {
    return this.primeExponentQ;
  }

  public BigInteger getCrtCoefficient()
  {
    return this.crtCoefficient;
  }

  protected void parseKeyBits() throws IOException
  {
    try
    {
      // Each getData().getInteger() call reads the next INTEGER of the sequence, so this order
      // must match the one the constructor writes.
      DerValue value = new DerValue(this.key);
      try
      {
        this.version = value.getData().getInteger();
        this.modulus = value.getData().getInteger();
        this.publicExponent = value.getData().getInteger();
        this.privateExponent = value.getData().getInteger();
        this.primeP = value.getData().getInteger();
        this.primeQ = value.getData().getInteger();
        this.primeExponentP = value.getData().getInteger();
        this.primeExponentQ = value.getData().getInteger();
        this.crtCoefficient = value.getData().getInteger();
      } catch (Exception e) {
        throw e;
      }
      // Bytes left after the coefficient make the key invalid rather than being ignored.
      if (value.getData().available() != 0)
        throw new IOException(strings[0]);
    }
    catch (Exception e) {
      // Every failure, the trailing-data one included, leaves as an IOException prefixed with
      // strings[1].
      throw new IOException(strings[1] + e.getMessage());
    }
  }

  // Fills in missing components; order: n, d, e, p, q, dP, dQ, qInv. Keeps p > q.
  private static void completeComponents(byte[][] components)
  {
    BigInteger[] numbers = new BigInteger[8];

    for (int i = 0; i < 8; i++) {
      if (components[i] != null) {
        numbers[i] = new BigInteger(1, components[i]);
      }
    }
    // The coefficient is q^-1 mod p for the pair as ordered, so after p/q and dP/dQ are swapped a
    // given coefficient no longer fits and is cleared to be recomputed.
    if (numbers[3].compareTo(numbers[4]) < 0)
    {
      BigInteger swap = numbers[3];
      numbers[3] = numbers[4];
      numbers[4] = swap;
      swap = numbers[5];
      numbers[5] = numbers[6];
      numbers[6] = swap;
      numbers[7] = null;
    }

    // Example with p = 11, q = 13, e = 7 and the rest zero: the swap gives p = 13, q = 11, then
    // qInv = 11^-1 mod 13 = 6, n = 143, d = 7^-1 mod 120 = 103, dP = 103 mod 12 = 7 and dQ = 103
    // mod 10 = 3.
    if (numbers[7] == null)
      numbers[7] = numbers[4].modInverse(numbers[3]);

    if (numbers[0] == null)
      numbers[0] = numbers[3].multiply(numbers[4]);

    if (numbers[2] == null)
    {
      // e = d^-1 mod lcm(p - 1, q - 1), which finds e whether d was taken mod phi(n) or mod lcm(p - 1, q - 1)
      BigInteger p1 = numbers[3].subtract(BigInteger.ONE);
      BigInteger q1 = numbers[4].subtract(BigInteger.ONE);
      // With p = 13, q = 11 and d = 103, lcm(12, 10) = 60 and 103^-1 mod 60 = 7.
      numbers[2] = numbers[1].modInverse(p1.multiply(q1).divide(p1.gcd(q1)));
    }

    if (numbers[1] == null)
    {
      // d is derived mod (p - 1)(q - 1), not the lcm; if d and e were both zero, e is still null
      // here and completion fails.
      numbers[1] = numbers[2].modInverse(numbers[3].subtract(BigInteger.ONE).multiply(numbers[4].subtract(BigInteger.ONE)));
    }

    if (numbers[5] == null)
    {
      // dP and dQ come from whichever d is now set, given or derived.
      numbers[5] = numbers[1].mod(numbers[3].subtract(BigInteger.ONE));
    }

    if (numbers[6] == null) {
      numbers[6] = numbers[1].mod(numbers[4].subtract(BigInteger.ONE));
    }

    // All eight slots are set by now, so each component leaves as a positive byte array.
    for (int i = 0; i < 8; i++)
      components[i] = numbers[i].toByteArray();
  }

  public void destroy() throws DestroyFailedException
  {
  }

  public boolean isDestroyed()
  {
    return false;
  }

  // Message texts are stored XOR-masked with a five-value key.
  private static String decode(String text)
  {
    // Each char is XORed with the mask picked by its index mod 5, and since XOR undoes itself, one
    // pass both masks and unmasks; interning lets equal texts share one instance.
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 34; break;
        case 1: mask = 113; break;
        case 2: mask = 111; break;
        case 3: mask = 30; break;
        default: mask = 8; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  static
  {
    String[] decoded = new String[4];
    // Each entry is unmasked once at class load, and its index must match the uses above.
    decoded[0] = decode("");
    decoded[1] = decode("");
    decoded[2] = decode("");
    decoded[3] = decode("");
    strings = decoded;
  }
}

/*
 * Holds an RSA private key given only by modulus and private exponent, kept both as fields and as
 * a DER sequence of two INTEGERs in the inherited key bytes. The two-number constructor checks the
 * modulus size, encodes the pair and calls encode(). The byte-array constructor runs the inherited
 * decode, and parseKeyBits reads the pair back in the same order.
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

final class RSAPrivateKey extends PrivateKeyInfo
  implements java.security.interfaces.RSAPrivateKey, Serializable
{
  static final long serialVersionUID = -5387735831354112582L;
  private BigInteger modulus;
  private BigInteger privateExponent;
  private static final String[] strings;

  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent)
    throws InvalidKeyException
  {
    this.algid = new AlgIdRSA();
    this.modulus = modulus;
    this.privateExponent = privateExponent;
    // null stands for the public exponent this key does not hold, so only the modulus bit length
    // is checked.
    RSAKeyFactory.checkKeyLengths(this.modulus.bitLength(), null);
    try
    {
      DerValue[] values = new DerValue[2];
      // Tag 2 marks a DER INTEGER; the modulus comes first and the private exponent second, the
      // order parseKeyBits reads.
      values[0] = new DerValue((byte) 2, modulus.toByteArray());

      values[1] = new DerValue((byte) 2, privateExponent.toByteArray());

      DerOutputStream stream = new DerOutputStream();
      stream.putSequence(values);
      this.key = stream.toByteArray();
      // encode() comes last, once algid and key are set.
      encode();
    } catch (IOException e) {
      throw new InvalidKeyException(strings[0] + e.getMessage());
    }
  }

  public RSAPrivateKey(byte[] encoded)
    throws InvalidKeyException
  {
    try
    {
      decode(encoded); } catch (IOException e) {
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

  protected void parseKeyBits() throws IOException
  {
    try
    {
      DerValue value = new DerValue(this.key);
      try
      {
        this.modulus = value.getData().getInteger();
        this.privateExponent = value.getData().getInteger();
      } catch (Exception e) {
        throw e;
      }
      // Any bytes after the private exponent make the encoding invalid.
      if (value.getData().available() != 0)
        throw new IOException(strings[1]);
    }
    catch (Exception e) {
      // Failures are rethrown with only the cause's message, so only the trailing-data case
      // carries a text from strings.
      throw new IOException(e.getMessage());
    }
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
    // Same XOR pass as the other key classes but with its own five masks, so masked texts are not
    // interchangeable between them.
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 103; break;
        case 1: mask = 94; break;
        case 2: mask = 61; break;
        case 3: mask = 63; break;
        default: mask = 82; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  static
  {
    String[] decoded = new String[2];
    // Index 0 prefixes encoding failures and index 1 reports trailing data.
    decoded[0] = decode("");
    decoded[1] = decode("");
    strings = decoded;
  }
}

/*
 * Holds an RSA public key as modulus and public exponent, kept both in fields and as a DER
 * sequence of two INTEGERs inside the inherited X.509 key bits. The two-number constructor checks
 * sizes, encodes the pair, stores it as a bit string and calls encode(). The byte-array
 * constructor runs the inherited decode and then checks sizes on the fields it leaves set.
 * parseKeyBits reads the pair back from the bit string, and toString prints both numbers in
 * decimal.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPublicKey extends X509Key
  implements java.security.interfaces.RSAPublicKey, Serializable
{
  static final long serialVersionUID = -6195576206650062694L;
  private BigInteger modulus;
  private BigInteger publicExponent;
  private static final String[] strings;

  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent)
    throws InvalidKeyException
  {
    this.algid = new AlgIdRSA();
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    // Checked before encoding, so an out-of-range key throws before any key bits are set.
    RSAKeyFactory.checkKeyLengths(this.modulus.bitLength(), this.publicExponent);
    try
    {
      DerValue[] values = new DerValue[2];
      values[0] = new DerValue((byte) 2, modulus.toByteArray());

      values[1] = new DerValue((byte) 2, publicExponent.toByteArray());

      DerOutputStream stream = new DerOutputStream();
      stream.putSequence(values);
      byte[] encoded = stream.toByteArray();
      // X.509 keys hold a bit string, so the length is given in bits: a 140-byte sequence becomes
      // 1120 bits.
      setKey(new BitArray(encoded.length * 8, encoded));
      encode();
    } catch (IOException e) {
      throw new InvalidKeyException(strings[0] + e.getMessage());
    }
  }

  public RSAPublicKey(byte[] encoded)
    throws InvalidKeyException
  {
    decode(encoded);
    // Reads modulus and publicExponent, so it must follow decode.
    RSAKeyFactory.checkKeyLengths(this.modulus.bitLength(), this.publicExponent);
  }

  public BigInteger getModulus()
  {
    return this.modulus;
  }

  public BigInteger getPublicExponent()
  {
    return this.publicExponent;
  }

  public String toString()
  {
    // Each number is preceded by a fixed text from strings and followed by a newline.
    return strings[2] + this.modulus.toString() + "\n" + strings[3] + this.publicExponent.toString() + "\n";
  }

  protected void parseKeyBits() throws InvalidKeyException
  {
    try
    {
      DerInputStream input = new DerInputStream(getKey().toByteArray());
      // Element 0 of the sequence is taken as the modulus and element 1 as the public exponent.
      DerValue[] values = input.getSequence(2);
      try
      {
        // Example: INTEGER bytes 80 01 read signed give -32767, toByteArray returns 80 01 again,
        // and the unsigned read then gives 32769.
        this.modulus = values[0].getInteger();
        // A modulus encoded without its leading zero byte is read as unsigned.
        if (this.modulus.signum() < 0)
          this.modulus = new BigInteger(1, this.modulus.toByteArray());
      }
      catch (Exception e) {
        throw e;
      }
      this.publicExponent = values[1].getInteger();
    } catch (Exception e) {
      // Any failure, including a sequence too short to hold two values, becomes an
      // InvalidKeyException prefixed with strings[1].
      throw new InvalidKeyException(strings[1] + e.getMessage());
    }
  }

  // Message texts are stored XOR-masked with a five-value key.
  private static String decode(String text)
  {
    // Same XOR pass with this class's own five masks; interning lets equal texts share one
    // instance.
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 107; break;
        case 1: mask = 19; break;
        case 2: mask = 117; break;
        case 3: mask = 73; break;
        default: mask = 123; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  static
  {
    String[] decoded = new String[4];
    // Index 0 prefixes encoding failures, 1 parse failures, and 2 and 3 are the texts toString
    // puts before each number.
    decoded[0] = decode("");
    decoded[1] = decode("");
    decoded[2] = decode("");
    decoded[3] = decode("");
    strings = decoded;
  }
}

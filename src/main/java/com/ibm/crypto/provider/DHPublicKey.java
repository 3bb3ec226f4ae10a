/*
 * Represents a Diffie-Hellman public key as the value y together with the group values p and g and
 * an optional length l. It converts between those numbers and a DER X.509
 * SubjectPublicKeyInfo-style encoding. The numeric constructors store the values, wrap y as a DER
 * INTEGER in key, and build the encoding at once through getEncoded. The byte-array constructor
 * walks the encoding: it takes p, g and l from the algorithm parameters, and decodeKey takes y
 * from the bit string. The encoding is cached in encodedKey and handed out only as copies, while
 * equality and hashing use y, p and g and ignore l.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Objects;

import javax.crypto.spec.DHParameterSpec;

/**
 * Implements both the generic PublicKey interface and the JCE DH public key interface, so callers
 * can read y and the group values without parsing the encoding themselves.
 */
class DHPublicKey implements PublicKey, javax.crypto.interfaces.DHPublicKey,
        Serializable {

  /**
   * Cached full encoding. Once it is set, getEncoded returns clones of it instead of rebuilding,
   * so it has to stay consistent with y, p, g, l and key.
   */
  private byte[] encodedKey;

  /**
   * DER INTEGER encoding of y, which becomes the contents of the bit string in the full encoding.
   */
  private byte[] key;

  private BigInteger y;

  private BigInteger p;

  private BigInteger g;

  /**
   * Private-value length, where zero means absent: a zero value is neither encoded nor passed to
   * DHParameterSpec.
   */
  private int l;

  /**
   * Arcs of the object identifier that getEncoded writes at the head of the algorithm identifier.
   */
  private int[] DH_data = {  };

  static final long serialVersionUID = 2607870640963059136L;

  public DHPublicKey(BigInteger y, BigInteger p, BigInteger g)
      throws InvalidKeyException {
    // Delegates with l = 0, which marks the length as absent.
    this(y, p, g, 0);
  }

  public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int l)
      throws InvalidKeyException {
    this.y = y;
    this.p = p;
    this.g = g;
    this.l = l;

    try {
      // The DER INTEGER form of y is kept so getEncoded can place it in the bit string and
      // decodeKey can read it back.
      key = new DerValue(DerValue.tag_Integer, this.y.toByteArray())
          .toByteArray();
      // encodedKey is still null at this point, so getEncoded builds and caches the encoding now.
      // If that build hits an IOException, getEncoded returns null and the cache stays empty.
      encodedKey = getEncoded();
    } catch (IOException ioe) {
      // A failure while encoding y is reported as an invalid key.
      throw new InvalidKeyException(strings[14]);
    }
  }

  /**
   * This constructor accepts an X.509-style encoding of the key.
   * 
   * @param X509KeyBytes the encoded key.
   * 
   * @exception InvalidKeyException if the object cannot be decoded.
   */
  public DHPublicKey(byte[] X509KeyBytes) throws InvalidKeyException {
    ByteArrayInputStream bin = new ByteArrayInputStream(X509KeyBytes);

    try {
      DerValue derKeyVal = new DerValue(bin);
      // The whole input must be one DER SEQUENCE holding the algorithm identifier followed by the
      // key bit string.
      if (derKeyVal.getTag() != DerValue.tag_Sequence) {
        throw new InvalidKeyException(strings[7]);
      }

      // The algorithm identifier is the first element and must itself be a SEQUENCE.
      DerValue algid = derKeyVal.getData().getDerValue();
      if (algid.getTag() != DerValue.tag_Sequence) {
        throw new InvalidKeyException(strings[3]);
      }
      DerInputStream disl = algid.toDerInputStream();
      // The OID is read only to move the stream past it; its value is not compared with anything.
      disl
          .getOID(); /*
                      * Retrieve and discard the OID.
                      */
      if (disl.available() == 0) {
        // A missing parameter element is rejected, since p and g can only come from here.
        throw new InvalidKeyException(strings[6]);
      }
      DerValue params = disl.getDerValue();
      // An explicit NULL in place of the parameters is rejected separately from other wrong tags,
      // each with its own message.
      if (params.getTag() == DerValue.tag_Null) {
        throw new InvalidKeyException(strings[1]);
      }
      if (params.getTag() != DerValue.tag_Sequence) {
        throw new InvalidKeyException(strings[4]);
      }

      /*
       * p and g are required; the private-value length l is optional.
       */
      params.getData().reset();
      // The integers must appear in the order p, g, then optionally l. A third integer, if
      // present, is narrowed to an int with intValue.
      p = params.getData().getInteger();
      g = params.getData().getInteger();
      if (params.getData().available() != 0) {
        l = params.getData().getInteger().intValue();
      }

      // Anything after l is rejected, so a parameter SEQUENCE with four or more integers fails
      // here.
      if (params.getData().available() != 0) {
        throw new InvalidKeyException(strings[2]);
      }

      // The bit string's bytes are the DER INTEGER of y, which decodeKey parses.
      key = derKeyVal.getData().getBitString();
      decodeKey();
      // Data after the bit string makes the whole encoding invalid; this is checked only after y
      // has been decoded.
      if (derKeyVal.getData().available() != 0) {
        throw new InvalidKeyException(strings[5]);
      }
      // The caller's array is copied, so later changes to it cannot alter the cached encoding.
      encodedKey = X509KeyBytes.clone();

    } catch (IOException io) {
      // Both DER read failures and number-format errors become InvalidKeyException with the same
      // message and the original exception attached as cause.
      throw new InvalidKeyException(strings[0], io);
    } catch (NumberFormatException nfe) {
      throw new InvalidKeyException(strings[0], nfe);
    }

  }

  /**
   * Returns the algorithm to be used with this key.
   * 
   * @return the name of the algorithm associated with this key.
   */
  public String getAlgorithm() {
    return strings[13];
  }

  /**
   * Returns the format for this key.
   * 
   * @return the name of the encoding format of this key.
   */
  public String getFormat() {
    return strings[8];
  }

  /**
   * Returns the encoded form of this key.
   * 
   * @return An X.509-encoded representation of the key, or null if encoding
   *         fails.
   */
  public synchronized byte[] getEncoded() {
    // The encoding is built once and then cached; synchronized keeps two threads from building and
    // assigning it at the same time.
    if (encodedKey == null) {
      try {
        DerOutputStream algid = new DerOutputStream();
        algid.putOID(new ObjectIdentifier(DH_data));

        // alg-specific extra data
        DerOutputStream dos = new DerOutputStream();
        try {
          // Parameters are written as INTEGERs p and g, then l only when it is nonzero. This is
          // the same order the byte-array constructor reads them in.
          dos.putInteger(p);
          dos.putInteger(g);
          if (l != 0) {
            dos.putInteger(BigInteger.valueOf(l));
          }
        } catch (IOException ioe) {
          throw ioe;
        }
        algid.putDerValue(new DerValue(DerValue.tag_Sequence, dos.toByteArray()));

        // derEncodedSpki
        DerOutputStream tmpOut = new DerOutputStream();
        // Resulting layout is SEQUENCE { SEQUENCE { OID, SEQUENCE { p, g [, l] } }, BIT STRING key
        // }.
        tmpOut.write(DerValue.tag_Sequence, algid);
        tmpOut.putBitString(key);
        DerOutputStream derEncodedSpki = new DerOutputStream();
        derEncodedSpki.write(DerValue.tag_Sequence, tmpOut);

        encodedKey = derEncodedSpki.toByteArray();
      } catch (IOException e) {
        // Encoding errors are not thrown. The caller receives null and the cache stays empty, so
        // the next call tries again.
        return null;
      }
    }
    // A copy is returned so callers cannot change the cached bytes.
    return encodedKey.clone();
  }

  /**
   * Returns the Y value (public key) for this DH key.
   * 
   * @return the Y value (public key) for this DH key.
   */
  public BigInteger getY() {
    return y;
  }

  /**
   * Returns the Diffie-Hellman parameters, namely the prime modulus and the
   * base.
   */
  public DHParameterSpec getParams() {
    try {
      // For example, a key made with the three-argument constructor has l = 0 and yields the
      // two-argument spec, which carries no length.
      if (l != 0) {
        return new DHParameterSpec(p, g, l);
      } else {
        return new DHParameterSpec(p, g);
      }
    } catch (NumberFormatException nfe) {
      throw nfe;
    }
  }

  /**
   * Returns a string representation of this Diffie-Hellman key.
   * 
   * @return a String representation of this Diffie-Hellman key.
   */
  public String toString() {
    // Lists y, p and g on separate lines, each after a label string; l is appended only when it is
    // nonzero.
    StringBuffer b = new StringBuffer(
        strings[11] + y.toString() + "\n" + strings[12] + p.toString() + "\n"
            + strings[9] + g.toString());
    try {
      if (l != 0) {
        b.append(strings[10] + l);
      }
    } catch (NumberFormatException nfe) {
      throw nfe;
    }

    return b.toString();
  }

  /**
   * Reads the INTEGER at the start of key into y; any bytes after it are not examined here.
   */
  private void decodeKey() throws InvalidKeyException {
    try {
      DerInputStream dis = new DerInputStream(key);
      y = dis.getInteger();

    } catch (IOException ioe) {
      // Parse failures become InvalidKeyException carrying the text of the IOException.
      throw new InvalidKeyException(ioe.toString());
    }
  }

  // java.lang.Object
  public int hashCode() {
    // Hashes the same three values that equals compares, so equal keys share a hash code; l takes
    // no part.
    return Objects.hash(y, p, g);
  }

  // java.lang.Object
  public boolean equals(Object obj) {
    try {
      if (this == obj) {
        return true;
      }

      // Any implementation of the JCE DH public key interface can be equal to this key, not only
      // instances of this class.
      if (!(obj instanceof javax.crypto.interfaces.DHPublicKey)) {
        return false;
      }

      javax.crypto.interfaces.DHPublicKey other = (javax.crypto.interfaces.DHPublicKey) obj;

      /*
       * Only y, p and g are compared.
       */
      DHParameterSpec otherSpec = other.getParams();
      // Values are compared with compareTo on y, p and g only, so two keys that differ only in l
      // are equal.
      if ((y.compareTo(other.getY()) != 0) || (p.compareTo(otherSpec.getP()) != 0)
          || (g.compareTo(otherSpec.getG()) != 0)) {
        return false;
      }
      return true;
    } catch (NumberFormatException nfe) {
      throw nfe;
    }
  }
  /**
   * Table of message and name strings, used by index throughout the class and filled once when the
   * class is initialized.
   */
  private static final String[] strings;
  static {
    String temp1[] = new String[15];
    String temp2;
    char[] temp3;
    int ii;

    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[0] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[1] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[2] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[3] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[4] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[5] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[6] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[7] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[8] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[9] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[10] = new String(temp3).intern();

    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[11] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[12] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[13] = new String(temp3).intern();
    temp2 = "";
    temp3 = temp2.toCharArray();
    for (ii = 0; ii < temp3.length; ii++) {
      switch (ii % 5) {
        case 0:
          temp3[ii] ^= 82;
          break;
        case 1:
          temp3[ii] ^= 3;
          break;
        case 2:
          temp3[ii] ^= 71;
          break;
        case 3:
          temp3[ii] ^= 68;
          break;
        case 4:
          temp3[ii] ^= 108;
          break;

      }
    }
    temp1[14] = new String(temp3).intern();
    strings = temp1;
  }
}

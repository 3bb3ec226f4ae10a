/*
 * Implements the AlgorithmParametersSpi for elliptic-curve domain parameters over prime fields: it
 * holds a curve, generator, order and cofactor, and converts them to and from spec objects and DER
 * bytes. Either engineInit overload normalizes its input through ECUtils.getPrimeParameterSpec and
 * then stores all four values, which engineGetEncoded, engineGetParameterSpec and engineToString
 * read back. Encoding writes a named-curve form when getNamedCurve finds an exact match, and
 * otherwise an explicit SEQUENCE built from encodePrimeFieldType, encodeEllipticCurve and
 * encodePoint. Decoding accepts either form. The fields start out null, so an engineInit must
 * succeed before any getter is used.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;
import java.util.Map;

public class ECParameters
  extends AlgorithmParametersSpi
{
  /**
   * Curve, generator, order and cofactor are always assigned together, at the end of an engineInit
   * and only after every check has passed, so a failed init leaves the previous values in place.
   */
  protected EllipticCurve curve;
  protected ECPoint generator;
  protected int cofactor;
  protected BigInteger order;
  /**
   * Every exception message and the class name checked in engineGetParameterSpec come from this
   * table, by fixed index.
   */
  private static final String[] strings;
  
  // Builds the message table by XOR-decoding each entry with a 5-byte rolling key.
  static
  {
    String[] arrayOfString = new String[28];
    String[] arrayOfEncoded = {
      "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    for (int i = 0; i < arrayOfEncoded.length; i++)
    {
      char[] arrayOfChar = arrayOfEncoded[i].toCharArray();
      for (int j = 0; j < arrayOfChar.length; j++)
      {
        int k;
        switch (j % 5)
        {
        case 0: 
          k = 34;
          break;
        case 1: 
          k = 19;
          break;
        case 2: 
          k = 34;
          break;
        case 3: 
          k = 101;
          break;
        default: 
          k = 86;
        }
        arrayOfChar[j] = ((char)(arrayOfChar[j] ^ k));
      }
      // Interning makes equal entries share one String instance.
      arrayOfString[i] = new String(arrayOfChar).intern();
    }
    strings = arrayOfString;
  }
  
  protected byte[] engineGetEncoded()
    throws IOException
  {
    return encodeECParameters();
  }
  
  /**
   * The format name is ignored, so every format yields the same bytes as engineGetEncoded().
   */
  protected byte[] engineGetEncoded(String paramString)
    throws IOException
  {
    return engineGetEncoded();
  }
  
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramClass)
    throws InvalidParameterSpecException
  {
    try
    {
      // The requested class must be a supertype of, or equal to, the class named by the table
      // entry. A ClassNotFoundException from the lookup is rethrown below as
      // InvalidParameterSpecException.
      if (!Class.forName(strings[2]).isAssignableFrom(paramClass)) {
        throw new InvalidParameterSpecException(strings[3]);
      }
      // A new spec is built from the stored fields on each call.
      return paramClass.cast(new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor));
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      throw new InvalidParameterSpecException(strings[1] + localClassNotFoundException.getMessage());
    }
  }
  
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidParameterSpecException
  {
    ECParameterSpec localECParameterSpec;
    try
    {
      if (paramAlgorithmParameterSpec == null) {
        throw new InvalidParameterSpecException(strings[25]);
      }
    }
    catch (InvalidParameterSpecException e)
    {
      throw e;
    }
    // An explicit spec is used as given. A generation spec is resolved by curve name, and an
    // unknown name, or any other spec type, is rejected before any field changes.
    if ((paramAlgorithmParameterSpec instanceof ECParameterSpec)) {
      localECParameterSpec = (ECParameterSpec)paramAlgorithmParameterSpec;
    } else if ((paramAlgorithmParameterSpec instanceof ECGenParameterSpec))
    {
      String str = ((ECGenParameterSpec)paramAlgorithmParameterSpec).getName();
      localECParameterSpec = ECNamedCurve.getECParameterSpec(str);
      try
      {
        if (localECParameterSpec == null) {
          throw new InvalidParameterSpecException(strings[24] + str);
        }
      }
      catch (InvalidParameterSpecException e)
      {
        throw e;
      }
    }
    else
    {
      throw new InvalidParameterSpecException(strings[23]);
    }
    // Normalization happens before the fields are assigned, so both init paths store the same
    // prime-field form that getNamedCurve compares against.
    localECParameterSpec = ECUtils.getPrimeParameterSpec(localECParameterSpec);
    this.curve = localECParameterSpec.getCurve();
    this.generator = localECParameterSpec.getGenerator();
    this.order = localECParameterSpec.getOrder();
    this.cofactor = localECParameterSpec.getCofactor();
  }
  
  protected void engineInit(byte[] paramArrayOfByte)
    throws IOException
  {
    // decodeECParameters accepts both the named-curve OID form and the explicit SEQUENCE form, and
    // wraps any parse failure in an IOException.
    ECParameterSpec localECParameterSpec = decodeECParameters(paramArrayOfByte);
    localECParameterSpec = ECUtils.getPrimeParameterSpec(localECParameterSpec);
    this.curve = localECParameterSpec.getCurve();
    this.generator = localECParameterSpec.getGenerator();
    this.order = localECParameterSpec.getOrder();
    this.cofactor = localECParameterSpec.getCofactor();
  }
  
  /**
   * The format name is ignored, so this behaves exactly like engineInit(byte[]).
   */
  protected void engineInit(byte[] paramArrayOfByte, String paramString)
    throws IOException
  {
    engineInit(paramArrayOfByte);
  }
  
  protected String engineToString()
  {
    // Before a successful init, curve is null and this throws NullPointerException.
    return strings[17] + this.curve.getA() + strings[19] + this.curve.getB() + strings[20] + this.curve.getField().getFieldSize() + strings[16] + ECUtils.pointToString(this.generator) + strings[18] + this.order.toString() + strings[21] + this.cofactor + "\n";
  }
  
  protected static AlgorithmParameters toAlgorithmParameters(ECParameterSpec paramECParameterSpec)
    throws InvalidKeyException, InvalidParameterSpecException
  {
    try
    {
      // The algorithm named by the table entry is requested from the IBMJCE provider instance. Any
      // GeneralSecurityException from the lookup or from init, including a rejected spec, is
      // rewrapped as InvalidParameterSpecException.
      AlgorithmParameters localAlgorithmParameters = AlgorithmParameters.getInstance(strings[7], IBMJCE.getInstance());
      localAlgorithmParameters.init(paramECParameterSpec);
      return localAlgorithmParameters;
    }
    catch (GeneralSecurityException localGeneralSecurityException)
    {
      throw new InvalidParameterSpecException(strings[6] + localGeneralSecurityException);
    }
  }
  
  // Uncompressed point encoding: 0x04 || X || Y, each padded to the field byte length.
  public static byte[] encodePoint(ECPoint paramECPoint, EllipticCurve paramEllipticCurve)
  {
    // i is the field size rounded up to whole bytes. A 256-bit field gives (256+7)>>3 = 32, so the
    // result is 65 bytes, and a 521-bit field gives 66, so the result is 133 bytes.
    int i = paramEllipticCurve.getField().getFieldSize() + 7 >> 3;
    // BigInteger.toByteArray can add a 0x00 sign byte. Stripping it lets a coordinate that fills
    // the field still fit in i bytes.
    byte[] x = stripLeadingZeros(paramECPoint.getAffineX().toByteArray());
    byte[] y = stripLeadingZeros(paramECPoint.getAffineY().toByteArray());
    if ((x.length > i) || (y.length > i)) {
      throw new RuntimeException(strings[22]);
    }
    byte[] encoded = new byte[1 + (i << 1)];
    encoded[0] = 4;
    // Each coordinate is right-aligned in its i-byte slot, and the bytes before it stay zero. With
    // i = 32 and a 31-byte x, x starts at offset 2 and byte 1 is left as zero.
    System.arraycopy(x, 0, encoded, i - x.length + 1, x.length);
    System.arraycopy(y, 0, encoded, encoded.length - y.length, y.length);
    return encoded;
  }
  
  // Only the uncompressed form (leading 0x04) is accepted.
  public static ECPoint decodePoint(byte[] paramArrayOfByte, EllipticCurve paramEllipticCurve)
    throws IOException
  {
    if ((paramArrayOfByte.length == 0) || (paramArrayOfByte[0] != 4)) {
      throw new IOException(strings[14]);
    }
    // The length must be exactly 1 + 2i, so a 256-bit field needs 65 bytes. Anything else,
    // including a compressed point, is rejected.
    int i = paramEllipticCurve.getField().getFieldSize() + 7 >> 3;
    if (paramArrayOfByte.length != i * 2 + 1) {
      throw new IOException(strings[15]);
    }
    byte[] x = new byte[i];
    byte[] y = new byte[i];
    System.arraycopy(paramArrayOfByte, 1, x, 0, i);
    System.arraycopy(paramArrayOfByte, i + 1, y, 0, i);
    // Signum 1 makes both coordinates non-negative, even when their top bit is set.
    return new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
  }
  
  // Drops leading zero bytes, always keeping at least the last byte.
  static byte[] stripLeadingZeros(byte[] paramArrayOfByte)
  {
    int i = 0;
    // The loop stops one byte short of the end, so a zero value ([0]) stays [0]. An empty array is
    // returned as is.
    while ((i < paramArrayOfByte.length - 1) && (paramArrayOfByte[i] == 0)) {
      i++;
    }
    // With no leading zeros, the caller gets back the same array, not a copy.
    if (i == 0) {
      return paramArrayOfByte;
    }
    byte[] arrayOfByte = new byte[paramArrayOfByte.length - i];
    System.arraycopy(paramArrayOfByte, i, arrayOfByte, 0, arrayOfByte.length);
    return arrayOfByte;
  }
  
  public static DerValue encodeEllipticCurve(EllipticCurve paramEllipticCurve)
    throws IOException
  {
    try
    {
      // a and b are written as minimal-length octet strings, and the seed is added as a BIT STRING
      // only when the curve has one. Tag 48 is the DER SEQUENCE tag.
      byte[] a = stripLeadingZeros(paramEllipticCurve.getA().toByteArray());
      byte[] b = stripLeadingZeros(paramEllipticCurve.getB().toByteArray());
      byte[] seed = paramEllipticCurve.getSeed();
      DerOutputStream localDerOutputStream = new DerOutputStream();
      localDerOutputStream.putOctetString(a);
      localDerOutputStream.putOctetString(b);
      if (seed != null) {
        localDerOutputStream.putBitString(seed);
      }
      return new DerValue((byte)48, localDerOutputStream.toByteArray());
    }
    catch (IOException localIOException)
    {
      throw new IOException(strings[0] + localIOException);
    }
  }
  
  public static EllipticCurve decodeEllipticCurve(DerValue paramDerValue, ECField paramECField)
    throws IOException
  {
    try
    {
      // Only a SEQUENCE is accepted. Inside it, two octet strings give a and b, read as unsigned
      // values.
      if (paramDerValue.getTag() != 48) {
        throw new IOException(strings[26]);
      }
      DerInputStream localDerInputStream = paramDerValue.getData();
      byte[] aBytes = localDerInputStream.getOctetString();
      BigInteger a = new BigInteger(1, aBytes);
      byte[] bBytes = localDerInputStream.getOctetString();
      BigInteger b = new BigInteger(1, bBytes);
      byte[] seed = null;
      // Any data left after b is taken as the optional seed. This mirrors encodeEllipticCurve,
      // which writes the seed only when it is present.
      if (localDerInputStream.available() != 0) {
        seed = localDerInputStream.getBitString();
      }
      boolean nistPrime = false;
      // This cast accepts only an ECFieldFp. Any other field type raises ClassCastException, which
      // the IOException handler below does not wrap.
      ECFieldFp localECFieldFp = (ECFieldFp)paramECField;
      // The NIST-prime flag is derived from p and passed to ECUtils.getCurve on both the seeded
      // path and the unseeded path.
      if (ECUtils.isNistPrime(localECFieldFp.getP())) {
        nistPrime = true;
      }
      if (seed == null) {
        return ECUtils.getCurve((PrimeField)paramECField, a, b, nistPrime);
      }
      return ECUtils.getCurve((PrimeField)paramECField, a, b, seed, nistPrime);
    }
    catch (IOException localIOException)
    {
      throw new IOException(strings[27] + localIOException);
    }
  }
  
  public static DerValue encodePrimeFieldType(ECFieldFp paramECFieldFp)
    throws IOException
  {
    try
    {
      int[] arrayOfInt = {};
      // The identifier is built the same way in decodePrimeFieldType, which rejects any other OID.
      // The two methods must change together.
      ObjectIdentifier localObjectIdentifier = new ObjectIdentifier(arrayOfInt);
      BigInteger localBigInteger = paramECFieldFp.getP();
      DerOutputStream localDerOutputStream = new DerOutputStream();
      localDerOutputStream.putOID(localObjectIdentifier);
      localDerOutputStream.putInteger(localBigInteger);
      return new DerValue((byte)48, localDerOutputStream.toByteArray());
    }
    catch (IOException localIOException)
    {
      throw new IOException(strings[13] + localIOException);
    }
  }
  
  public static ECFieldFp decodePrimeFieldType(DerValue paramDerValue)
    throws IOException
  {
    int[] arrayOfInt = {};
    ObjectIdentifier primeFieldOid = new ObjectIdentifier(arrayOfInt);
    try
    {
      // A SEQUENCE holding the field-type OID followed by the prime p is expected. The field size
      // passed to ECUtils.getField is p's bit length.
      if (paramDerValue.getTag() != 48) {
        throw new IOException(strings[10]);
      }
      DerInputStream localDerInputStream = paramDerValue.getData();
      ObjectIdentifier oid = localDerInputStream.getOID();
      if (!oid.equals(primeFieldOid)) {
        throw new IOException(strings[11]);
      }
      BigInteger localBigInteger = localDerInputStream.getInteger();
      return (ECFieldFp)ECUtils.getField(localBigInteger.bitLength(), localBigInteger, ECUtils.isNistPrime(localBigInteger));
    }
    catch (IOException localIOException)
    {
      throw new IOException(strings[12] + localIOException);
    }
  }
  
  public byte[] encodeECParameters()
    throws IOException
  {
    try
    {
      EllipticCurve curve = this.curve;
      ECPoint generator = this.generator;
      BigInteger localBigInteger = this.order;
      int j = this.cofactor;
      ECParameterSpec localECParameterSpec = new ECParameterSpec(curve, generator, localBigInteger, j);
      // Named curves are encoded by their identifier only.
      ECNamedCurve localECNamedCurve = getNamedCurve(localECParameterSpec);
      if (localECNamedCurve != null) {
        return localECNamedCurve.getEncoded();
      }
      ECField localECField = curve.getField();
      DerOutputStream localDerOutputStream = new DerOutputStream();
      // The explicit form is SEQUENCE { version 1, field, curve, generator point, order, cofactor
      // }. decodeECParameters reads these elements in the same order.
      localDerOutputStream.putInteger(1);
      if ((localECField instanceof ECFieldFp))
      {
        ECFieldFp localECFieldFp = (ECFieldFp)localECField;
        localDerOutputStream.putDerValue(encodePrimeFieldType(localECFieldFp));
      }
      else
      {
        // Only prime fields can be encoded. Any other ECField ends here, and the message is then
        // wrapped by the handler below.
        throw new IOException(strings[8]);
      }
      localDerOutputStream.putDerValue(encodeEllipticCurve(curve));
      localDerOutputStream.putOctetString(encodePoint(generator, curve));
      localDerOutputStream.putInteger(localBigInteger);
      localDerOutputStream.putInteger(j);
      return new DerValue((byte)48, localDerOutputStream.toByteArray()).toByteArray();
    }
    catch (IOException localIOException)
    {
      throw new IOException(strings[9] + localIOException);
    }
  }
  
  public static ECParameterSpec decodeECParameters(byte[] paramArrayOfByte)
    throws IOException
  {
    int i = 0;
    int j = 0;
    try
    {
      DerInputStream in = new DerInputStream(paramArrayOfByte);
      DerValue value = in.getDerValue();
      // Either an explicit SEQUENCE or a named-curve OID.
      if (value.getTag() != 48)
      {
        // Tag 6 is the DER OBJECT IDENTIFIER tag. Its dotted string form is looked up as a curve
        // name.
        if (value.getTag() == 6) {
          ECParameterSpec localECParameterSpec = ECNamedCurve.getECParameterSpec(value.getOID().toString());
          if (localECParameterSpec == null) {
            throw new IOException("Unknown named curve " + value.getOID());
          }
          return localECParameterSpec;
        }
        throw new IOException(strings[5]);
      }
      DerInputStream data = value.getData();
      // Version is read but not checked.
      data.getInteger().intValue();
      // The order of these steps matters. The field is needed to decode the curve, and the curve's
      // field size is needed to split the point into x and y.
      DerValue fieldValue = data.getDerValue();
      ECFieldFp localECFieldFp = decodePrimeFieldType(fieldValue);
      DerValue curveValue = data.getDerValue();
      EllipticCurve localEllipticCurve = decodeEllipticCurve(curveValue, localECFieldFp);
      byte[] encodedPoint = data.getOctetString();
      ECPoint localECPoint = decodePoint(encodedPoint, localEllipticCurve);
      BigInteger localBigInteger = data.getBigInteger();
      // j records whether the optional cofactor INTEGER is present, and i holds its value. Any
      // data left after the order is taken as that cofactor.
      if (data.available() != 0)
      {
        j = 1;
        i = data.getInteger().intValue();
      }
      if (j == 1) {
        return new ECParameterSpec(localEllipticCurve, localECPoint, localBigInteger, i);
      }
      // Without a cofactor field, h is the whole number nearest to (p + 1) / n.
      return new ECParameterSpec(localEllipticCurve, localECPoint, localBigInteger,
          localECFieldFp.getP().add(BigInteger.ONE).add(localBigInteger.shiftRight(1)).divide(localBigInteger).intValue());
    }
    catch (IOException localIOException)
    {
      throw new IOException(strings[4] + localIOException);
    }
  }
  
  public static ECNamedCurve getNamedCurve(ECParameterSpec paramECParameterSpec)
  {
    try
    {
      // The first matching entry wins, in the map's iteration order. Both sides are normalized
      // before comparison, so specs that differ only in representation still match.
      for (Object localObject : ECNamedCurve.getNamedCurves().entrySet())
      {
        Map.Entry localEntry = (Map.Entry)localObject;
        String str = (String)localEntry.getKey();
        ECParameterSpec named = ECUtils.getPrimeParameterSpec((ECParameterSpec)localEntry.getValue());
        paramECParameterSpec = ECUtils.getPrimeParameterSpec(paramECParameterSpec);
        BigInteger namedA = named.getCurve().getA();
        BigInteger a = paramECParameterSpec.getCurve().getA();
        BigInteger namedB = named.getCurve().getB();
        BigInteger b = paramECParameterSpec.getCurve().getB();
        int j = named.getCurve().getField().getFieldSize();
        int k = paramECParameterSpec.getCurve().getField().getFieldSize();
        byte[] namedSeed = named.getCurve().getSeed();
        byte[] seed = paramECParameterSpec.getCurve().getSeed();
        // Checks run from cheap to costly: coefficients, field size, seed, generator, order,
        // cofactor. Any mismatch moves on to the next named curve.
        if ((!namedA.equals(a)) || (!namedB.equals(b))) {
          continue;
        }
        if (j != k) {
          continue;
        }
        // Two null seeds count as equal. Non-null seeds must match in length and in every byte.
        if ((namedSeed != null) || (seed != null))
        {
          // A seed on only one side means the curves differ.
          if ((namedSeed == null) || (seed == null)) {
            continue;
          }
          if (namedSeed.length != seed.length) {
            continue;
          }
          boolean same = true;
          for (int i = 0; i < namedSeed.length; i++) {
            if (namedSeed[i] != seed[i])
            {
              same = false;
              break;
            }
          }
          if (!same) {
            continue;
          }
        }
        if (!named.getGenerator().equals(paramECParameterSpec.getGenerator())) {
          continue;
        }
        if (!named.getOrder().equals(paramECParameterSpec.getOrder())) {
          continue;
        }
        if (named.getCofactor() != paramECParameterSpec.getCofactor()) {
          continue;
        }
        // A new ECNamedCurve is built from the map key of the matching entry.
        return new ECNamedCurve(str);
      }
      return null;
    }
    catch (Exception e) {}
    return null;
  }
}

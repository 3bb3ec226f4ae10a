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
  protected EllipticCurve curve;
  protected ECPoint generator;
  protected int cofactor;
  protected BigInteger order;
  private static final String[] z;
  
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
      arrayOfString[i] = new String(arrayOfChar).intern();
    }
    z = arrayOfString;
  }
  
  protected byte[] engineGetEncoded()
    throws IOException
  {
    return encodeECParameters();
  }
  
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
      if (!Class.forName(z[2]).isAssignableFrom(paramClass)) {
        throw new InvalidParameterSpecException(z[3]);
      }
      return paramClass.cast(new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor));
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      throw new InvalidParameterSpecException(z[1] + localClassNotFoundException.getMessage());
    }
  }
  
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidParameterSpecException
  {
    ECParameterSpec localECParameterSpec;
    try
    {
      if (paramAlgorithmParameterSpec == null) {
        throw new InvalidParameterSpecException(z[25]);
      }
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException1)
    {
      throw localInvalidParameterSpecException1;
    }
    if ((paramAlgorithmParameterSpec instanceof ECParameterSpec)) {
      localECParameterSpec = (ECParameterSpec)paramAlgorithmParameterSpec;
    } else if ((paramAlgorithmParameterSpec instanceof ECGenParameterSpec))
    {
      String str = ((ECGenParameterSpec)paramAlgorithmParameterSpec).getName();
      localECParameterSpec = ECNamedCurve.getECParameterSpec(str);
      try
      {
        if (localECParameterSpec == null) {
          throw new InvalidParameterSpecException(z[24] + str);
        }
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException2)
      {
        throw localInvalidParameterSpecException2;
      }
    }
    else
    {
      throw new InvalidParameterSpecException(z[23]);
    }
    localECParameterSpec = ECUtils.getPrimeParameterSpec(localECParameterSpec);
    this.curve = localECParameterSpec.getCurve();
    this.generator = localECParameterSpec.getGenerator();
    this.order = localECParameterSpec.getOrder();
    this.cofactor = localECParameterSpec.getCofactor();
  }
  
  protected void engineInit(byte[] paramArrayOfByte)
    throws IOException
  {
    ECParameterSpec localECParameterSpec = decodeECParameters(paramArrayOfByte);
    localECParameterSpec = ECUtils.getPrimeParameterSpec(localECParameterSpec);
    this.curve = localECParameterSpec.getCurve();
    this.generator = localECParameterSpec.getGenerator();
    this.order = localECParameterSpec.getOrder();
    this.cofactor = localECParameterSpec.getCofactor();
  }
  
  protected void engineInit(byte[] paramArrayOfByte, String paramString)
    throws IOException
  {
    engineInit(paramArrayOfByte);
  }
  
  protected String engineToString()
  {
    return z[17] + this.curve.getA() + z[19] + this.curve.getB() + z[20] + this.curve.getField().getFieldSize() + z[16] + ECUtils.pointToString(this.generator) + z[18] + this.order.toString() + z[21] + this.cofactor + "\n";
  }
  
  protected static AlgorithmParameters toAlgorithmParameters(ECParameterSpec paramECParameterSpec)
    throws InvalidKeyException, InvalidParameterSpecException
  {
    try
    {
      AlgorithmParameters localAlgorithmParameters = AlgorithmParameters.getInstance(z[7], IBMJCE.getInstance());
      localAlgorithmParameters.init(paramECParameterSpec);
      return localAlgorithmParameters;
    }
    catch (GeneralSecurityException localGeneralSecurityException)
    {
      throw new InvalidParameterSpecException(z[6] + localGeneralSecurityException);
    }
  }
  
  // Uncompressed point encoding: 0x04 || X || Y, each padded to the field byte length.
  public static byte[] encodePoint(ECPoint paramECPoint, EllipticCurve paramEllipticCurve)
  {
    int i = paramEllipticCurve.getField().getFieldSize() + 7 >> 3;
    byte[] arrayOfByte1 = stripLeadingZeros(paramECPoint.getAffineX().toByteArray());
    byte[] arrayOfByte2 = stripLeadingZeros(paramECPoint.getAffineY().toByteArray());
    if ((arrayOfByte1.length > i) || (arrayOfByte2.length > i)) {
      throw new RuntimeException(z[22]);
    }
    byte[] arrayOfByte3 = new byte[1 + (i << 1)];
    arrayOfByte3[0] = 4;
    System.arraycopy(arrayOfByte1, 0, arrayOfByte3, i - arrayOfByte1.length + 1, arrayOfByte1.length);
    System.arraycopy(arrayOfByte2, 0, arrayOfByte3, arrayOfByte3.length - arrayOfByte2.length, arrayOfByte2.length);
    return arrayOfByte3;
  }
  
  // Only the uncompressed form (leading 0x04) is accepted.
  public static ECPoint decodePoint(byte[] paramArrayOfByte, EllipticCurve paramEllipticCurve)
    throws IOException
  {
    if ((paramArrayOfByte.length == 0) || (paramArrayOfByte[0] != 4)) {
      throw new IOException(z[14]);
    }
    int i = paramEllipticCurve.getField().getFieldSize() + 7 >> 3;
    if (paramArrayOfByte.length != i * 2 + 1) {
      throw new IOException(z[15]);
    }
    byte[] arrayOfByte1 = new byte[i];
    byte[] arrayOfByte2 = new byte[i];
    System.arraycopy(paramArrayOfByte, 1, arrayOfByte1, 0, i);
    System.arraycopy(paramArrayOfByte, i + 1, arrayOfByte2, 0, i);
    return new ECPoint(new BigInteger(1, arrayOfByte1), new BigInteger(1, arrayOfByte2));
  }
  
  // Drops leading zero bytes, always keeping at least the last byte.
  static byte[] stripLeadingZeros(byte[] paramArrayOfByte)
  {
    int i = 0;
    while ((i < paramArrayOfByte.length - 1) && (paramArrayOfByte[i] == 0)) {
      i++;
    }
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
      byte[] arrayOfByte1 = stripLeadingZeros(paramEllipticCurve.getA().toByteArray());
      byte[] arrayOfByte2 = stripLeadingZeros(paramEllipticCurve.getB().toByteArray());
      byte[] arrayOfByte3 = paramEllipticCurve.getSeed();
      DerOutputStream localDerOutputStream = new DerOutputStream();
      localDerOutputStream.putOctetString(arrayOfByte1);
      localDerOutputStream.putOctetString(arrayOfByte2);
      if (arrayOfByte3 != null) {
        localDerOutputStream.putBitString(arrayOfByte3);
      }
      return new DerValue((byte)48, localDerOutputStream.toByteArray());
    }
    catch (IOException localIOException)
    {
      throw new IOException(z[0] + localIOException);
    }
  }
  
  public static EllipticCurve decodeEllipticCurve(DerValue paramDerValue, ECField paramECField)
    throws IOException
  {
    try
    {
      if (paramDerValue.getTag() != 48) {
        throw new IOException(z[26]);
      }
      DerInputStream localDerInputStream = paramDerValue.getData();
      byte[] arrayOfByte1 = localDerInputStream.getOctetString();
      BigInteger localBigInteger1 = new BigInteger(1, arrayOfByte1);
      byte[] arrayOfByte2 = localDerInputStream.getOctetString();
      BigInteger localBigInteger2 = new BigInteger(1, arrayOfByte2);
      byte[] arrayOfByte3 = null;
      if (localDerInputStream.available() != 0) {
        arrayOfByte3 = localDerInputStream.getBitString();
      }
      boolean bool1 = false;
      ECFieldFp localECFieldFp = (ECFieldFp)paramECField;
      if (ECUtils.isNistPrime(localECFieldFp.getP())) {
        bool1 = true;
      }
      if (arrayOfByte3 == null) {
        return ECUtils.getCurve((PrimeField)paramECField, localBigInteger1, localBigInteger2, bool1);
      }
      return ECUtils.getCurve((PrimeField)paramECField, localBigInteger1, localBigInteger2, arrayOfByte3, bool1);
    }
    catch (IOException localIOException)
    {
      throw new IOException(z[27] + localIOException);
    }
  }
  
  public static DerValue encodePrimeFieldType(ECFieldFp paramECFieldFp)
    throws IOException
  {
    try
    {
      int[] arrayOfInt = {};
      ObjectIdentifier localObjectIdentifier = new ObjectIdentifier(arrayOfInt);
      BigInteger localBigInteger = paramECFieldFp.getP();
      DerOutputStream localDerOutputStream = new DerOutputStream();
      localDerOutputStream.putOID(localObjectIdentifier);
      localDerOutputStream.putInteger(localBigInteger);
      return new DerValue((byte)48, localDerOutputStream.toByteArray());
    }
    catch (IOException localIOException)
    {
      throw new IOException(z[13] + localIOException);
    }
  }
  
  public static ECFieldFp decodePrimeFieldType(DerValue paramDerValue)
    throws IOException
  {
    int[] arrayOfInt = {};
    ObjectIdentifier localObjectIdentifier = new ObjectIdentifier(arrayOfInt);
    try
    {
      if (paramDerValue.getTag() != 48) {
        throw new IOException(z[10]);
      }
      DerInputStream localDerInputStream = paramDerValue.getData();
      ObjectIdentifier localObjectIdentifier1 = localDerInputStream.getOID();
      if (!localObjectIdentifier1.equals(localObjectIdentifier)) {
        throw new IOException(z[11]);
      }
      BigInteger localBigInteger = localDerInputStream.getInteger();
      return (ECFieldFp)ECUtils.getField(localBigInteger.bitLength(), localBigInteger, ECUtils.isNistPrime(localBigInteger));
    }
    catch (IOException localIOException)
    {
      throw new IOException(z[12] + localIOException);
    }
  }
  
  public byte[] encodeECParameters()
    throws IOException
  {
    try
    {
      EllipticCurve localEllipticCurve1 = this.curve;
      ECPoint localECPoint1 = this.generator;
      BigInteger localBigInteger = this.order;
      int j = this.cofactor;
      ECParameterSpec localECParameterSpec = new ECParameterSpec(localEllipticCurve1, localECPoint1, localBigInteger, j);
      // Named curves are encoded by their identifier only.
      ECNamedCurve localECNamedCurve = getNamedCurve((localECParameterSpec));
      if (localECNamedCurve != null) {
        return localECNamedCurve.getEncoded();
      }
      ECField localECField = localEllipticCurve1.getField();
      DerOutputStream localDerOutputStream = new DerOutputStream();
      localDerOutputStream.putInteger(1);
      if ((localECField instanceof ECFieldFp))
      {
        ECFieldFp localECFieldFp = (ECFieldFp)localECField;
        localDerOutputStream.putDerValue(encodePrimeFieldType(localECFieldFp));
      }
      else
      {
        throw new IOException(z[8]);
      }
      localDerOutputStream.putDerValue(encodeEllipticCurve(localEllipticCurve1));
      localDerOutputStream.putOctetString(encodePoint(localECPoint1, localEllipticCurve1));
      localDerOutputStream.putInteger(localBigInteger);
      localDerOutputStream.putInteger(j);
      return new DerValue((byte)48, localDerOutputStream.toByteArray()).toByteArray();
    }
    catch (IOException localIOException)
    {
      throw new IOException(z[9] + localIOException);
    }
  }
  
  public static ECParameterSpec decodeECParameters(byte[] paramArrayOfByte)
    throws IOException
  {
    int i = 0;
    int j = 0;
    try
    {
      DerInputStream localDerInputStream1 = new DerInputStream(paramArrayOfByte);
      DerValue localDerValue1 = localDerInputStream1.getDerValue();
      // Either an explicit SEQUENCE or a named-curve OID.
      if (localDerValue1.getTag() != 48)
      {
        if (localDerValue1.getTag() == 6) {
          ECParameterSpec localECParameterSpec = ECNamedCurve.getECParameterSpec(localDerValue1.getOID().toString());
          if (localECParameterSpec == null) {
            throw new IOException("Unknown named curve " + localDerValue1.getOID());
          }
          return localECParameterSpec;
        }
        throw new IOException(z[5]);
      }
      DerInputStream localDerInputStream2 = localDerValue1.getData();
      // Version is read but not checked.
      localDerInputStream2.getInteger().intValue();
      DerValue localDerValue2 = localDerInputStream2.getDerValue();
      ECFieldFp localECFieldFp = decodePrimeFieldType(localDerValue2);
      DerValue localDerValue3 = localDerInputStream2.getDerValue();
      EllipticCurve localEllipticCurve = decodeEllipticCurve(localDerValue3, localECFieldFp);
      byte[] arrayOfByte1 = localDerInputStream2.getOctetString();
      ECPoint localECPoint = decodePoint(arrayOfByte1, localEllipticCurve);
      BigInteger localBigInteger = localDerInputStream2.getBigInteger();
      if (localDerInputStream2.available() != 0)
      {
        j = 1;
        i = localDerInputStream2.getInteger().intValue();
      }
      if (j == 1) {
        return new ECParameterSpec(localEllipticCurve, localECPoint, localBigInteger, i);
      }
      // Without a cofactor field, h is the whole number nearest to (p + 1) / n.
      return new ECParameterSpec(localEllipticCurve, localECPoint, localBigInteger,
          localECFieldFp.getP().add(BigInteger.ONE).add(localBigInteger.shiftRight(1)).divide(localBigInteger).intValue());
    }
    catch (IOException localIOException2)
    {
      throw new IOException(z[4] + localIOException2);
    }
  }
  
  public static ECNamedCurve getNamedCurve(ECParameterSpec paramECParameterSpec)
  {
    try
    {
      for (Object localObject : ECNamedCurve.getNamedCurves().entrySet())
      {
        Map.Entry localEntry = (Map.Entry)localObject;
        String str = (String)localEntry.getKey();
        ECParameterSpec localECParameterSpec1 = ECUtils.getPrimeParameterSpec((ECParameterSpec)localEntry.getValue());
        paramECParameterSpec = ECUtils.getPrimeParameterSpec(paramECParameterSpec);
        BigInteger localBigInteger1 = localECParameterSpec1.getCurve().getA();
        BigInteger localBigInteger2 = paramECParameterSpec.getCurve().getA();
        BigInteger localBigInteger3 = localECParameterSpec1.getCurve().getB();
        BigInteger localBigInteger4 = paramECParameterSpec.getCurve().getB();
        int j = localECParameterSpec1.getCurve().getField().getFieldSize();
        int k = paramECParameterSpec.getCurve().getField().getFieldSize();
        byte[] arrayOfByte1 = localECParameterSpec1.getCurve().getSeed();
        byte[] arrayOfByte2 = paramECParameterSpec.getCurve().getSeed();
        if ((!localBigInteger1.equals(localBigInteger2)) || (!localBigInteger3.equals(localBigInteger4))) {
          continue;
        }
        if (j != k) {
          continue;
        }
        if ((arrayOfByte1 != null) || (arrayOfByte2 != null))
        {
          // A seed on only one side means the curves differ.
          if ((arrayOfByte1 == null) || (arrayOfByte2 == null)) {
            continue;
          }
          if (arrayOfByte1.length != arrayOfByte2.length) {
            continue;
          }
          boolean bool1 = true;
          for (int i = 0; i < arrayOfByte1.length; i++) {
            if (arrayOfByte1[i] != arrayOfByte2[i])
            {
              bool1 = false;
              break;
            }
          }
          if (!bool1) {
            continue;
          }
        }
        if (!localECParameterSpec1.getGenerator().equals(paramECParameterSpec.getGenerator())) {
          continue;
        }
        if (!localECParameterSpec1.getOrder().equals(paramECParameterSpec.getOrder())) {
          continue;
        }
        if (localECParameterSpec1.getCofactor() != paramECParameterSpec.getCofactor()) {
          continue;
        }
        return new ECNamedCurve(str);
      }
      return null;
    }
    catch (Exception localException7) {}
    return null;
  }
}

/*
 * Performs raw RSA on byte arrays. The input is read as an unsigned integer that must be below the
 * modulus, raised to the key's exponent, and written back as exactly as many bytes as the modulus
 * needs. Public keys use one plain modPow; private keys are blinded first, and take the Chinese
 * remainder path when the key carries CRT fields. Blinding parameters are cached per modulus in a
 * weak map shared by all threads and guarded by synchronizing on the map.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.BadPaddingException;

public final class RSACore
{

	private static final String STRINGS;
    static
    {
        char chars[] = ("").toCharArray();
        for(int pos = 0; pos < chars.length; pos++)
        {
            int mask;
            switch(pos % 5)
            {
            case 0:
                mask = 46;
                break;
            case 1:
                mask = 99;
                break;
            case 2:
                mask = 8;
                break;
            case 3:
                mask = 12;
                break;
            default:
                mask = 37;
                break;
            }
            chars[pos] = (char)(chars[pos] ^ mask);
        }
        STRINGS = new String(chars).intern();
        // assertionsDisabled gates the length assertion in toFixedBytes.
        assertionsDisabled = !RSACore.class.desiredAssertionStatus();
        blindingCache = new WeakHashMap<>();
    }

    private RSACore()
    {
    }

    public static int getByteLength(BigInteger value)
    {
        // Addition binds tighter than the shift, so this rounds bits up to whole bytes: 2048 bits
        // gives 256 and 2049 bits gives 257.
        return value.bitLength() + 7 >> 3;
    }

    public static int getByteLength(RSAKey rsakey)
    {
        return getByteLength(rsakey.getModulus());
    }

    public static byte[] convert(byte data[], int offset, int length)
    {
        // Hands back the caller's own array when the range covers all of it; otherwise it returns
        // a copy of the range.
        if(offset == 0 && length == data.length)
        {
            return data;
        } else
        {
            byte result[] = new byte[length];
            System.arraycopy(data, offset, result, 0, length);
            return result;
        }
    }

    public static byte[] rsa(byte data[], RSAPublicKey rsapublickey)
        throws BadPaddingException
    {
        return crypt(data, rsapublickey.getModulus(), rsapublickey.getPublicExponent());
    }

    public static byte[] rsa(byte data[], RSAPrivateKey rsaprivatekey)
        throws BadPaddingException
    {
        // CRT keys take the per-prime path; other private keys are blinded with no public exponent
        // passed.
        if(rsaprivatekey instanceof RSAPrivateCrtKey)
            return cryptCrt(data, (RSAPrivateCrtKey)rsaprivatekey);
        else
            return cryptWithBlinding(data, rsaprivatekey.getModulus(), rsaprivatekey.getPrivateExponent());
    }

    private static byte[] crypt(byte data[], BigInteger modulus, BigInteger exponent)
        throws BadPaddingException
    {
        BigInteger message = toInteger(data, modulus);
        BigInteger result = message.modPow(exponent, modulus);
        int length = getByteLength(modulus);
        return toFixedBytes(result, length);
    }

    private static byte[] cryptWithBlinding(byte data[], BigInteger modulus, BigInteger exponent)
        throws BadPaddingException
    {
        BigInteger message = toInteger(data, modulus);
        BlindingPair blinding = getBlinding(null, exponent, modulus);
        // The input is multiplied by the before factor, exponentiated, then multiplied by the
        // after factor, with each step reduced mod the modulus.
        message = message.multiply(blinding.before).mod(modulus);
        message = message.modPow(exponent, modulus);
        message = message.multiply(blinding.after).mod(modulus);
        int length = getByteLength(modulus);
        return toFixedBytes(message, length);
    }

    private static byte[] cryptCrt(byte data[], RSAPrivateCrtKey rsaprivatecrtkey)
        throws BadPaddingException
    {
        BigInteger modulus = rsaprivatecrtkey.getModulus();
        BigInteger message = toInteger(data, modulus);
        BigInteger primeP = rsaprivatecrtkey.getPrimeP();
        BigInteger primeQ = rsaprivatecrtkey.getPrimeQ();
        BigInteger primeExponentP = rsaprivatecrtkey.getPrimeExponentP();
        BigInteger primeExponentQ = rsaprivatecrtkey.getPrimeExponentQ();
        BigInteger crtCoefficient = rsaprivatecrtkey.getCrtCoefficient();
        BlindingPair blinding = getBlinding(rsaprivatecrtkey.getPublicExponent(), rsaprivatecrtkey.getPrivateExponent(), modulus);
        message = message.multiply(blinding.before).mod(modulus);
        // Exponentiates separately mod p and mod q, then recombines them with crtCoefficient (q
        // inverse mod p) as ((mp - mq) * qInv mod p) * q + mq. With p=5, q=3, mp=4, mq=1 and
        // qInv=2: 3*2 mod 5 = 1, then 1*3 + 1 = 4, which is 4 mod 5 and 1 mod 3.
        BigInteger resultP = message.modPow(primeExponentP, primeP);
        BigInteger resultQ = message.modPow(primeExponentQ, primeQ);
        BigInteger difference = resultP.subtract(resultQ);
        // A negative difference is lifted by p before the multiply and the reduction.
        if(difference.signum() < 0)
            difference = difference.add(primeP);
        BigInteger result = difference.multiply(crtCoefficient).mod(primeP);
        result = result.multiply(primeQ);
        result = result.add(resultQ);
        // Blinding is undone only after recombination, on the full value mod n.
        result = result.multiply(blinding.after).mod(modulus);
        int length = getByteLength(modulus);
        return toFixedBytes(result, length);
    }

    private static BigInteger toInteger(byte data[], BigInteger modulus)
        throws BadPaddingException
    {
        // Signum 1 reads the bytes as unsigned big-endian, so a leading 0x80 byte does not make
        // the value negative.
        BigInteger value = new BigInteger(1, data);
        if(value.compareTo(modulus) >= 0)
            throw new BadPaddingException(STRINGS);
        else
            return value;
    }

    private static byte[] toFixedBytes(BigInteger value, int length)
    {
        // toByteArray is two's complement, so it may carry an extra leading zero sign byte or be
        // shorter than the modulus. For length 2, 0x80FF comes back as 00 80 FF and is trimmed to
        // 80 FF, while 0x01 comes back as 01 and is left-padded to 00 01.
        byte bytes[] = value.toByteArray();
        int actualLength = bytes.length;
        if(actualLength == length)
            return bytes;
        if(actualLength == length + 1 && bytes[0] == 0)
        {
            byte trimmed[] = new byte[length];
            System.arraycopy(bytes, 1, trimmed, 0, length);
            return trimmed;
        }
        if(!assertionsDisabled && actualLength >= length)
        {
            throw new AssertionError();
        } else
        {
            byte padded[] = new byte[length];
            System.arraycopy(bytes, 0, padded, length - actualLength, actualLength);
            return padded;
        }
    }

    private static BlindingPair getBlinding(BigInteger publicExponent, BigInteger privateExponent, BigInteger modulus)
    {
        BlindingParameters entry;
        // The map is read and written only under its own lock. The BlindingParameters constructor
        // runs outside that lock, so two threads may both build one, and only the first one stored
        // is kept.
        synchronized(blindingCache)
        {
            entry = blindingCache.get(modulus);
        }
        if(entry == null)
        {
            entry = new BlindingParameters(publicExponent, privateExponent, modulus);
            synchronized(blindingCache)
            {
                if(blindingCache.get(modulus) == null)
                    blindingCache.put(modulus, entry);
            }
        }
        // A null pair from nextPair makes a fresh BlindingParameters, which supplies the pair. It
        // replaces the cached one only if an entry for this modulus is still present.
        BlindingPair blinding = entry.nextPair(publicExponent, privateExponent, modulus);
        if(blinding == null)
        {
            entry = new BlindingParameters(publicExponent, privateExponent, modulus);
            synchronized(blindingCache)
            {
                if(blindingCache.get(modulus) != null)
                    blindingCache.put(modulus, entry);
            }
            blinding = entry.nextPair(publicExponent, privateExponent, modulus);
        }
        return blinding;
    }

    private static final boolean blindingEnabled = true;
    /**
     * Weak keys let an entry go once its modulus object is otherwise unreachable.
     */
    private static final Map<BigInteger, BlindingParameters> blindingCache;
    static final boolean assertionsDisabled;

}

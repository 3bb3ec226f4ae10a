/*
 * Service-provider factory that turns key specs into RC4SecretKey objects and back.
 * engineGenerateSecret accepts an RC4KeySpec or a SecretKeySpec. engineGetKeySpec checks a key's
 * algorithm and format against the string table and builds whichever of two spec classes the
 * caller asks for. engineTranslateKey converts a matching foreign key into an RC4SecretKey. All
 * messages and names come from the table that the static initializer builds by XORing each char
 * with a mask chosen by its position modulo 5.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC4SecretKeyFactory extends SecretKeyFactorySpi
{
    static
    {
        // decode the XOR-obfuscated message table
        String encoded[] = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String as[] = new String[encoded.length];
        for(int index = 0; index < encoded.length; index++)
        {
            char chars[] = encoded[index].toCharArray();
            for(int pos = 0; pos < chars.length; pos++)
            {
                int mask;
                switch(pos % 5)
                {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 74;
                    break;
                default:
                    mask = 42;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            as[index] = new String(chars).intern();
        }
        STRINGS = as;
    }

    public RC4SecretKeyFactory()
    {
        // Construction fails with SecurityException unless IBMJCE.isProviderClass accepts this
        // class.
        if(!IBMJCE.isProviderClass(getClass()))
            throw new SecurityException(STRINGS[14]);
        else
            return;
    }

    protected SecretKey engineGenerateSecret(KeySpec keyspec)
        throws InvalidKeySpecException
    {
        try {
			if(keyspec == null)
			    throw new InvalidKeySpecException(STRINGS[0]);
			// RC4KeySpec is tested before SecretKeySpec; any other spec type, like a null spec,
			// gets InvalidKeySpecException.
			if(keyspec instanceof RC4KeySpec)
			{
			    RC4KeySpec rc4keyspec = (RC4KeySpec)keyspec;
			    return new RC4SecretKey(rc4keyspec.getKey());
			}
			if(keyspec instanceof SecretKeySpec)
			{
			    SecretKeySpec secretkeyspec = (SecretKeySpec)keyspec;
			    return new RC4SecretKey(secretkeyspec.getEncoded());
			} else
			{
			    throw new InvalidKeySpecException(STRINGS[0]);
			}
		} catch (InvalidKeyException pke) {
			return null;
		}
    }

    protected KeySpec engineGetKeySpec(SecretKey secretkey, Class specClass)
        throws InvalidKeySpecException
    {
        try {
			if(secretkey == null || !(secretkey instanceof SecretKey) || !secretkey.getAlgorithm().equalsIgnoreCase(STRINGS[5]) || !secretkey.getFormat().equalsIgnoreCase(STRINGS[6]))
			    throw new InvalidKeySpecException(STRINGS[2]);
			// Both spec classes are loaded by name, and a failed load becomes
			// InvalidKeySpecException with the loader's message appended.
			Class firstSpecType = Class.forName(STRINGS[4]);
			Class secondSpecType = Class.forName(STRINGS[9]);
			// The first class that the requested type is assignable to wins; a null or unrelated
			// type falls through to the exception below.
			if(specClass != null && firstSpecType.isAssignableFrom(specClass))
			    return new RC4KeySpec(secretkey.getEncoded());
			if(specClass != null && secondSpecType.isAssignableFrom(specClass))
			    return new SecretKeySpec(secretkey.getEncoded(), STRINGS[3]);
			throw new InvalidKeySpecException(STRINGS[7]);
		} catch (InvalidKeyException pke) {
			// An InvalidKeyException raised while building the RC4KeySpec is reported as
			// InvalidKeySpecException.
			throw new InvalidKeySpecException(STRINGS[8]);
		} catch (ClassNotFoundException e) {
			throw new InvalidKeySpecException(STRINGS[1] + e.getMessage());
		}
    }

    protected SecretKey engineTranslateKey(SecretKey secretkey)
        throws InvalidKeyException
    {
        try {
			if(secretkey == null || !secretkey.getAlgorithm().equalsIgnoreCase(STRINGS[13]) || !secretkey.getFormat().equalsIgnoreCase(STRINGS[11]))
			    throw new InvalidKeyException(STRINGS[10]);
			// An existing RC4SecretKey is returned unchanged; any other matching key is rebuilt
			// from its encoded bytes.
			if(secretkey instanceof RC4SecretKey)
			    return secretkey;
			else
			    return new RC4SecretKey(secretkey.getEncoded());
		} catch (InvalidKeyException pke) {
			// Both the algorithm and format check above and construction failures end here, so
			// every rejection carries this one message.
			throw new InvalidKeyException(STRINGS[12]);
		}
    }

    private static final String STRINGS[];
}

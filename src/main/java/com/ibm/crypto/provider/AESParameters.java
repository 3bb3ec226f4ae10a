/*
 * Holds the AES initialization vector as AlgorithmParameters and converts it between an
 * IvParameterSpec, a DER OCTET STRING encoding and a hex-dump string. Either engineInit overload
 * fills the iv field, and the getters read it, so one init must run before encoding, converting or
 * printing. Format arguments are ignored: both methods that take a format delegate to the plain
 * DER forms.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class AESParameters extends AlgorithmParametersSpi
{

	/**
	 * The 16-byte IV set by engineInit; null until one init has run.
	 */
	private byte[] iv;
    private static final String strings[] = decode(new String[] { "", "", "", "", "", "", "", "", "" }, new int[] { 71, 106, 63, 43, 80 });

    // Strings are stored XOR-masked with a rolling five-value key
    private static String[] decode(String[] encoded, int[] mask)
    {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
                chars[j] = (char) (chars[j] ^ mask[j % mask.length]);
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }
    
    protected void engineInit(AlgorithmParameterSpec algorithmparameterspec)
        throws InvalidParameterSpecException
    {
        if(!(algorithmparameterspec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException(strings[3]);
        byte ivBytes[] = ((IvParameterSpec)algorithmparameterspec).getIV();
        // Only a 16-byte IV, the AES block size, is accepted; any other length is rejected with no
        // state changed.
        if(ivBytes.length != 16)
        {
            throw new InvalidParameterSpecException(strings[4]);
        } else
        {
            // The stored array is a separate clone of the caller's array.
            iv = ivBytes.clone();
            return;
        }
    }
    
    protected void engineInit(byte encoded[])
        throws IOException
    {
        DerInputStream derinputstream = null;
        try
        {
            // An ArrayIndexOutOfBoundsException from parsing malformed input is rethrown as
            // IOException, so callers see only the declared exception type.
            derinputstream = new DerInputStream(encoded);
        }
        catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
        {
            throw new IOException(arrayindexoutofboundsexception.getMessage());
        }
        // The encoding must be exactly one OCTET STRING; any bytes left after it are rejected as
        // trailing data.
        byte ivBytes[] = derinputstream.getOctetString();
        if(derinputstream.available() != 0)
            throw new IOException(strings[8]);
        // Applies the same 16-byte rule as the spec path.
        if(ivBytes.length != 16)
        {
            throw new IOException(strings[7]);
        } else
        {
            iv = ivBytes;
            return;
        }
    }

    protected void engineInit(byte encoded[], String format)
        throws IOException
    {
        engineInit(encoded);
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> class1)
        throws InvalidParameterSpecException
    {
        try
        {
            // Builds an IvParameterSpec when the class named in strings[2] is assignable from the
            // requested class; a failed lookup becomes InvalidParameterSpecException with the
            // lookup message appended.
            if(Class.forName(strings[2]).isAssignableFrom(class1))
                return class1.cast(new IvParameterSpec(iv));
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new InvalidParameterSpecException(strings[1] + classnotfoundexception.getMessage());
        }
        // Any other requested class falls through to rejection.
        throw new InvalidParameterSpecException(strings[0]);
    }
    
    protected byte[] engineGetEncoded()
        throws IOException
    {
        DerOutputStream deroutputstream = new DerOutputStream();
        // Inverse of engineInit(byte[]): a single DER OCTET STRING that holds the IV.
        deroutputstream.putOctetString(iv);
        return deroutputstream.toByteArray();
    }
    
    protected byte[] engineGetEncoded(String s)
        throws IOException
    {
        return engineGetEncoded();
    }

    protected String engineToString()
    {
        String s = strings[5];
        HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
        // The IV appears as a hex dump between two fixed strings.
        s = s + hexdumpencoder.encodeBuffer(iv);
        s = s + strings[6];
        return s;
    }

 
}

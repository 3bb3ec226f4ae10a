/*
 * Holds the 8-byte initialization vector of triple-DES algorithm parameters for the JCA
 * AlgorithmParameters framework. A vector comes in either from an IvParameterSpec or from DER
 * bytes holding a single OCTET STRING. It goes out as a new IvParameterSpec, as that same DER
 * encoding, or as a hex dump. The variants that take a format name ignore it and delegate. Error
 * and display texts come from STRINGS, decoded once when the class loads.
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

public final class DESedeParameters extends AlgorithmParametersSpi
{

    /**
     * Null until an init call succeeds; once set, always exactly 8 bytes.
     */
    private byte iv[];

    public DESedeParameters()
    {
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
    {
        if(!(paramSpec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException(STRINGS[1]);
        byte ivBytes[] = ((IvParameterSpec)paramSpec).getIV();
        if(ivBytes.length != 8)
            throw new InvalidParameterSpecException(STRINGS[0]);
        // Stores a private copy, so later changes to the array taken from the spec do not reach
        // this object.
        iv = ivBytes.clone();
    }

    @Override
    protected void engineInit(byte p[])
        throws IOException
    {
        DerInputStream der = null;
        try
        {
            der = new DerInputStream(p);
        }
        catch(ArrayIndexOutOfBoundsException arraybounds)
        {
            // Malformed input that overruns the buffer is rethrown as the IOException that callers
            // of this method expect.
            throw new IOException(arraybounds.getMessage());
        }
        
        byte tmp[] = der.getOctetString();
        // Trailing bytes after the octet string reject the whole input: an 8-byte vector encodes
        // to exactly 10 bytes (tag, length 8, content), and an 11th byte fails here.
        if(der.available() != 0)
            throw new IOException(STRINGS[8]);
        if(tmp.length != 8)
            throw new IOException(STRINGS[7]);
        iv = tmp;
    }

    @Override
    protected void engineInit(byte encodedParams[], String decodingMethod)
        throws IOException
    {
        engineInit(encodedParams);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
        throws InvalidParameterSpecException
    {
        try
        {
            Class<?> paramSpecClass = Class.forName(STRINGS[2]);
            // The request passes when it names the class loaded from STRINGS[2] or a subtype of
            // it.
            if(paramSpecClass.isAssignableFrom(paramSpec))
            {
                return paramSpec.cast(new IvParameterSpec(iv));
            } else
            {
                throw new InvalidParameterSpecException(STRINGS[3]);
            }
        }
        catch(ClassNotFoundException e)
        {
            throw new InvalidParameterSpecException(STRINGS[4] + e.getMessage());
        }
    }

    @Override
    protected byte[] engineGetEncoded()
        throws IOException
    {
        byte byteArray[];
        DerOutputStream out = null;
        out = new DerOutputStream();
        // Produces the same single-OCTET-STRING layout that engineInit(byte[]) parses, so encode
        // and init round-trip.
        out.putOctetString(iv);
        byteArray = out.toByteArray();
        return byteArray;
    }

    @Override
    protected byte[] engineGetEncoded(String encodingMethod)
        throws IOException
    {
        return engineGetEncoded();
    }

    @Override
    protected String engineToString()
    {
        String retval = STRINGS[5];
        HexDumpEncoder encoder = new HexDumpEncoder();
        // The hex dump of the vector sits between the texts in STRINGS[5] and STRINGS[6].
        retval = retval + encoder.encodeBuffer(iv);
        retval = retval + STRINGS[6];
        return retval;
    }

    private static final String STRINGS[];
    static
    {
        String encodedStrings[] = {
	  "",	/* 0 */
	  "",	/* 1 */
	  "",	/* 2 */
	  "",	/* 3 */
	  "",	/* 4 */
	  "",	/* 5 */
	  "",	/* 6 */
	  "",	/* 7 */
	  "",	/* 8 */
        };

        STRINGS = decode(encodedStrings);
    }

    // Each character is XORed with a key chosen by its position modulo 5.
    private static String[] decode(String[] strings) {
	String[] decoded = new String[strings.length];
	for (int i = 0; i < strings.length; i++) {
	    char[] chars = strings[i].toCharArray();
	    for (int j = 0; j < chars.length; j++) {
		int key;
		switch (j % 5) {
		    case 0:
			key = 41;
			break;
		    case 1:
			key = 42;
			break;
		    case 2:
			key = 120;
			break;
		    case 3:
			key = 124;
			break;
		    default:
			key = 43;
			break;
		}
		chars[j] = (char) (chars[j] ^ key);
	    }
	    // Interning makes each decoded text a canonical shared String instance.
	    decoded[i] = new String(chars).intern();
	}
	return decoded;
    }


}

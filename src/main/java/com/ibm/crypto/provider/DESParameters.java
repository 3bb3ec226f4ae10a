/*
 * Holds an 8-byte initialization vector for the AlgorithmParameters service and converts it
 * between an IvParameterSpec, a DER octet string and a hex-dump string. One of the engineInit
 * methods must run first to set ivBytes, which the getters and engineToString then read. Format
 * names passed to the two-argument init and encode methods are ignored, so every format uses the
 * same DER encoding.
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

public final class
DESParameters extends AlgorithmParametersSpi {

    private byte[] ivBytes;

    private	static final String[] strings;
    static {
	String[] staticStrings = new String[9];
	staticStrings[0] = decode("");
	staticStrings[1] = decode("");
	staticStrings[2] = decode("");
	staticStrings[3] = decode("");
	staticStrings[4] = decode("");
	staticStrings[5] = decode("");
	staticStrings[6] = decode("");
	staticStrings[7] = decode("");
	staticStrings[8] = decode("");
	strings = staticStrings;
    }

    // strings are stored XOR-masked with a five-value key
    private static String decode(String masked) {
	
	char[] chars = masked.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	        case 0:
		    mask = 73;
		    break;
	        case 1:
		    mask = 77;
		    break;
	        case 2:
		    mask = 63;
		    break;
	        case 3:
		    mask = 59;
		    break;
	        default:
		    mask = 92;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    public DESParameters() {}

    protected void engineInit(AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException {
	
	// Only an IvParameterSpec is accepted; a null spec also fails this instanceof test.
	if (!(paramSpec instanceof IvParameterSpec)) {
	    throw new InvalidParameterSpecException(strings[3]);
	}
	byte[] tmpIV = ((IvParameterSpec)paramSpec).getIV();
	if (tmpIV.length != 8) {
	    throw new InvalidParameterSpecException(strings[4]);
	}
	// The IV is copied so later changes to the caller's array cannot alter these parameters.
	ivBytes = tmpIV.clone();
    }

    protected void engineInit(byte[] params) throws IOException {
	
	DerInputStream dis;
	try{ 
	    dis = new DerInputStream(params);
	} catch (ArrayIndexOutOfBoundsException e) {
		throw new IOException(e.getMessage());
	}
	byte[] tmpIV = dis.getOctetString();
	// Trailing bytes after the octet string are rejected, so the input must hold exactly one
	// encoded value.
	if (dis.available() != 0) {
	    throw new IOException(strings[7]);
	}
	if (tmpIV.length != 8) {
	    throw new IOException(strings[8]);
	}
	// Unlike the spec form, the decoded array is stored without a further copy.
	ivBytes = tmpIV;
    }

    protected void engineInit(byte[] params, String decodingMethod)
	throws IOException  {
	
	engineInit(params);
    }

    protected <T extends AlgorithmParameterSpec> T
	engineGetParameterSpec(Class<T> paramSpec)
	throws InvalidParameterSpecException {
	
	try {
	    // The request succeeds when the requested class is the class resolved from strings[2] or a
	    // subclass of it; any other class reaches the final exception.
	    if (Class.forName(strings[2]).isAssignableFrom(paramSpec))
		return paramSpec.cast(new IvParameterSpec(ivBytes));
	} catch (ClassNotFoundException e) {
	    throw new InvalidParameterSpecException
		(strings[0] + e.getMessage());
	}
	
	throw new InvalidParameterSpecException(strings[1]);
    }

    protected byte[] engineGetEncoded() throws IOException  {
	DerOutputStream der = new DerOutputStream();
	// The IV is written as one DER octet string, the same form engineInit(byte[]) reads back.
	der.putOctetString(ivBytes);
	return der.toByteArray();
    }

    protected byte[] engineGetEncoded(String encodingMethod)
	throws IOException  {
	
	return engineGetEncoded();
    }	

    protected String engineToString() {
	String baseString = strings[5];
	HexDumpEncoder enc = new HexDumpEncoder();
	// The hex dump of the IV sits between two fixed text pieces taken from strings.
	baseString += enc.encodeBuffer(ivBytes);
	return baseString + strings[6];
    }
}

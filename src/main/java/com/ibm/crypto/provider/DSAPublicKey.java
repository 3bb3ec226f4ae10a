/*
 * Wraps a DSA public value y with domain parameters p, q and g as an X.509 key built on the
 * X509Key base class. The numeric constructor stores the parameters as an AlgIdDSA and puts the
 * DER INTEGER of y into the key bit string before calling encode. The byte-array constructor
 * passes the encoding to decode. parseKeyBits recovers y from the key bit string. getParams
 * returns algid directly when it implements DSAParams and otherwise converts it from
 * AlgorithmParameters.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class is a wrapper for DSA public keys. A public key contains the parameters p, q, g and y.
 *
 */

final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable {
    static final long serialVersionUID = -2034453286688059956L;
    private BigInteger y;
    /**
     * Table of message strings, used by index and filled once when the class is initialized.
     */
    private static final String[] strings;
    static {
	    String temp1[] = new String[3];
	    String temp2;
	    char [] temp3;
	    int ii;

	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 31;
	                     break;
	                case 1:
	                     temp3[ii] ^= 127;
	                     break;
	                case 2:
	                     temp3[ii] ^= 36;
	                     break;
	                case 3:
	                     temp3[ii] ^= 26;
	                     break;
	                case 4:
	                     temp3[ii] ^= 74;
	                     break;

	       	}
	     }
	    temp1[0] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 31;
	                     break;
	                case 1:
	                     temp3[ii] ^= 127;
	                     break;
	                case 2:
	                     temp3[ii] ^= 36;
	                     break;
	                case 3:
	                     temp3[ii] ^= 26;
	                     break;
	                case 4:
	                     temp3[ii] ^= 74;
	                     break;

	       	}
	     }
	    temp1[1] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 31;
	                     break;
	                case 1:
	                     temp3[ii] ^= 127;
	                     break;
	                case 2:
	                     temp3[ii] ^= 36;
	                     break;
	                case 3:
	                     temp3[ii] ^= 26;
	                     break;
	                case 4:
	                     temp3[ii] ^= 74;
	                     break;

	       	}
	     }
	    temp1[2] = new String(temp3).intern() ;
	    strings = temp1 ;
	}

    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException {
        this.y = y;
        this.algid = new AlgIdDSA(p, q, g);

        try {
            byte[] encKey = new DerValue(DerValue.tag_Integer, y.toByteArray()).toByteArray();
            // The bit length is eight times the byte count; for example, a 131-byte INTEGER
            // encoding gives a 1048-bit array.
            this.setKey(new BitArray(encKey.length * 8, encKey));
            // encode is called only after algid and the key bits have both been set.
            encode();
        } catch (IOException ioe) {
            // Encoding failures become InvalidKeyException with a prefix followed by the
            // underlying message.
            throw new InvalidKeyException(strings[2] + ioe.getMessage());

        }

    }

    /*
     * Construct a DSA public key from its X.509 encoding.
     */
    public DSAPublicKey(byte[] inputKey) throws InvalidKeyException {
        decode(inputKey);
    }

    /*
     * Get the y value of this DSA public key.
     */
    public BigInteger getY() {
        return y;
    }

    /*
     * Returns the DSA parameters associated with this key.
     */
    public DSAParams getParams() {
        try {
            if (algid instanceof DSAParams) {
                return (DSAParams) algid;
            }
            else {
                AlgorithmParameters params = algid.getAlgParameters();
                // Returns null both when there are no parameters and, in the catch below, when
                // they cannot be converted to a DSAParameterSpec.
                if (params == null) {
                    // There are not always extra parameters.
                    return null;
                }

                return params.getParameterSpec(DSAParameterSpec.class);
            }
        } catch (InvalidParameterSpecException e) {
            return null;
        }
    }

    protected void parseKeyBits() throws InvalidKeyException {
        try {
            // The key bits are turned back into bytes, and their leading DER INTEGER becomes y,
            // reversing what the numeric constructor stored.
            DerInputStream in = new DerInputStream(getKey().toByteArray());
            this.y = in.getInteger();
        } catch (IOException ioe) {
            // Parse failures are reported with a prefix followed by the IOException's message.
            throw new InvalidKeyException(strings[0] + ioe.getMessage());
        }

    }

    public String toString() {
        // Only y is shown; the domain parameters are not included.
        return strings[1] + y.toString() + "\n";
    }
}

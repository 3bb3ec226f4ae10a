/*
 * Wraps a DSA private value x with its domain parameters p, q and g in the private key structure
 * handled by the PrivateKeyInfo base class. The numeric constructor sets x and stores the
 * parameters as an AlgIdDSA in algid. It then puts the DER INTEGER of x in key and calls encode.
 * The byte-array constructor hands the input to decode, and parseKeyBits reads x back out of key.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.security.auth.DestroyFailedException;

/**
 * This class is a wrapper for DSA private keys. A private key contains the parameters p, q, g and x.
 *
 */

final class DSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.DSAPrivateKey, Serializable {
    static final long serialVersionUID = 6681063074876594473L;

    private BigInteger x;
    /**
     * Message prefix for encoding failures in the numeric constructor, set once when the class is
     * initialized.
     */
    private static final String text;
static {
	    String temp2;
	    char [] temp3;
	    int ii;

	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 34;
	                     break;
	                case 1:
	                     temp3[ii] ^= 23;
	                     break;
	                case 2:
	                     temp3[ii] ^= 9;
	                     break;
	                case 3:
	                     temp3[ii] ^= 84;
	                     break;
	                case 4:
	                     temp3[ii] ^= 35;
	                     break;

	       	}
	     }
	    text = new String(temp3).intern() ;
	}

    /*
     * Make a DSA private key out of a private key.
     */
    public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException {
        this.x = x;
        this.algid = new AlgIdDSA(p, q, g);
        try {
            // key holds x as a DER INTEGER, the same form parseKeyBits reads, and it is set before
            // encode is called.
            this.key = new DerValue(DerValue.tag_Integer, this.x.toByteArray()).toByteArray();
            encode();
        } catch (IOException ioe) {
            throw new InvalidKeyException(text + ioe.getMessage());

        }
    }

    /*
     * Make a DSA private key out of a private key info.
     */
    public DSAPrivateKey(byte[] inputdata) throws InvalidKeyException {
        try {
            decode(inputdata);
        } catch (IOException ioe) {
            // Decoding failures are rethrown as InvalidKeyException with the same message.
            throw new InvalidKeyException(ioe.getMessage());
        }
    }

    // ***************************
    // public methods
    // ***************************
    public DSAParams getParams() {
        try {
            // When algid itself implements DSAParams it is returned directly. Otherwise the
            // parameters are converted from its AlgorithmParameters.
            if (algid instanceof DSAParams) {
                return (DSAParams) algid;
            }
            else {
                AlgorithmParameters params = algid.getAlgParameters();
                if (params == null) {
                    // There are not always extra parameters.
                    return null;
                }

                return params.getParameterSpec(DSAParameterSpec.class);
            }
        } catch (InvalidParameterSpecException e) {
            // A conversion failure yields null, the same result as absent parameters.
            return null;
        }
    }

    /**
     * Gets the X value of this DSA private key.
     */
    public BigInteger getX() {
        return x;
    }

    // ***************************
    // protected methods
    // ***************************

    protected void parseKeyBits() throws IOException {
        // Reads x from the DER INTEGER held in key.
        DerInputStream in = new DerInputStream(key);

        try {
            this.x = in.getInteger();
        } catch (IOException ioe) {
            throw new IOException(ioe.getMessage());

        }
    }

    /**
     * destroy does nothing and isDestroyed always reports false, so x stays readable through getX.
     */
    public void destroy() throws DestroyFailedException {}
    public boolean isDestroyed() {
        return false;
    }
}

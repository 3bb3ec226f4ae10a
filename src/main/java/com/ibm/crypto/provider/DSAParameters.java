/*
 * Holds DSA domain parameters p, q and g for the AlgorithmParameters framework. It fills them
 * either from a DSAParameterSpec or from a DER SEQUENCE of three INTEGERs. It gives them back as a
 * new spec, as that same DER encoding, or as text. Both engineInit forms set all three fields and
 * every getter reads those fields, so the getters only reflect initialized values after an
 * engineInit call. The bytes produced by engineGetEncoded are exactly the form the byte-array
 * engineInit accepts.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the Parameter set used with the Digital Signature Algorithm.
 *
 */

public class DSAParameters extends AlgorithmParametersSpi {

    /**
     * Set by engineInit and read by the getters and the encoder; they are null until an engineInit
     * call succeeds in setting them.
     */
    protected BigInteger p;

    protected BigInteger q;

    protected BigInteger g;

    protected void engineInit(AlgorithmParameterSpec oParms) throws InvalidParameterSpecException {
        try {
            // Any other spec type is rejected before the fields are touched, so a failed call
            // leaves the earlier values in place.
            if (!(oParms instanceof DSAParameterSpec)) {
                throw new InvalidParameterSpecException(strings[0]);
            }
        } catch (InvalidParameterSpecException e) {
            throw e;
        }
        // The values are copied out through the spec's getters; the spec object itself is not
        // kept.
        p = ((DSAParameterSpec) oParms).getP();
        q = ((DSAParameterSpec) oParms).getQ();
        g = ((DSAParameterSpec) oParms).getG();

    }

    protected void engineInit(byte[] oInput) throws IOException {

        DerValue parameters = new DerValue(oInput);
        try {
            // The input must hold one DER SEQUENCE; any other outer tag is rejected.
            if (parameters.getTag() != DerValue.tag_Sequence) {
                throw new IOException(strings[7]);
            }
        } catch (IOException e) {
            throw e;
        }
        try {
            parameters.getData().reset();

            // Integers are read in the fixed order p, q, g, matching engineGetEncoded. Each field
            // is assigned as soon as its integer is read. If a later read or the trailing-data
            // check fails, the earlier fields already hold the new values.
            p = parameters.getData().getInteger();
            q = parameters.getData().getInteger();
            g = parameters.getData().getInteger();

            // Any bytes left after g are rejected, and the message includes how many remain.
            if (parameters.getData().available() != 0) {
                throw new IOException(strings[8] + parameters.getData().available() + strings[9]);
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * The format name is not examined; every input is decoded as DER.
     */
    protected void engineInit(byte[] oInput, String decodingMethod) throws IOException {
        engineInit(oInput);
    }

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> spec) throws InvalidParameterSpecException {
      try {
        // The requested class must be the class named by strings[4] or a subtype of it; any other
        // class is rejected.
        if (!Class.forName(strings[4]).isAssignableFrom(spec)) {
            throw new InvalidParameterSpecException(strings[5]);
        }
        // A fresh DSAParameterSpec is built from the current fields on each call and cast to the
        // requested type.
        return spec.cast(new DSAParameterSpec(p, q, g));
    } catch (ClassNotFoundException e) {
        // If the named class cannot be loaded, the lookup failure's message is appended to the
        // exception text.
        throw new InvalidParameterSpecException(strings[6] + e.getMessage());
        }
    }

    /**
     * Writes SEQUENCE { INTEGER p, INTEGER q, INTEGER g }, the layout the byte-array engineInit
     * reads back.
     */
    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream oValues = new DerOutputStream();
        DerOutputStream oBase = new DerOutputStream();
        oBase.putInteger(this.p);
        oBase.putInteger(this.q);
        oBase.putInteger(this.g);
        oValues.write(DerValue.tag_Sequence, oBase);
        return oValues.toByteArray();
    }

    /**
     * The format name is ignored, and the DER form is always returned.
     */
    protected byte[] engineGetEncoded(String m) throws IOException {
        return engineGetEncoded();
    }

    protected String engineToString() {
        // Shows p, q and g in that order, each after a label string, ending with a newline.
        return strings[1] + p.toString() + strings[3] + q.toString() + strings[2] + g.toString() + "\n";
    }
    /**
     * Table of message and name strings, used by index and filled once when the class is
     * initialized.
     */
    private static final String[] strings;
    static {
	    String temp1[] = new String[10];
	    String temp2;
	    char [] temp3;
	    int ii;

	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 93;
	                     break;
	                case 1:
	                     temp3[ii] ^= 39;
	                     break;
	                case 2:
	                     temp3[ii] ^= 59;
	                     break;
	                case 3:
	                     temp3[ii] ^= 35;
	                     break;
	                case 4:
	                     temp3[ii] ^= 103;
	                     break;

	       	}
	     }
	    temp1[0] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 93;
	                     break;
	                case 1:
	                     temp3[ii] ^= 39;
	                     break;
	                case 2:
	                     temp3[ii] ^= 59;
	                     break;
	                case 3:
	                     temp3[ii] ^= 35;
	                     break;
	                case 4:
	                     temp3[ii] ^= 103;
	                     break;

	       	}
	     }
	    temp1[1] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 93;
	                     break;
	                case 1:
	                     temp3[ii] ^= 39;
	                     break;
	                case 2:
	                     temp3[ii] ^= 59;
	                     break;
	                case 3:
	                     temp3[ii] ^= 35;
	                     break;
	                case 4:
	                     temp3[ii] ^= 103;
	                     break;

	       	}
	     }
	    temp1[2] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 93;
	                     break;
	                case 1:
	                     temp3[ii] ^= 39;
	                     break;
	                case 2:
	                     temp3[ii] ^= 59;
	                     break;
	                case 3:
	                     temp3[ii] ^= 35;
	                     break;
	                case 4:
	                     temp3[ii] ^= 103;
	                     break;

	       	}
	     }
	    temp1[3] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 93;
	                     break;
	                case 1:
	                     temp3[ii] ^= 39;
	                     break;
	                case 2:
	                     temp3[ii] ^= 59;
	                     break;
	                case 3:
	                     temp3[ii] ^= 35;
	                     break;
	                case 4:
	                     temp3[ii] ^= 103;
	                     break;

	       	}
	     }
	    temp1[4] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 93;
	                     break;
	                case 1:
	                     temp3[ii] ^= 39;
	                     break;
	                case 2:
	                     temp3[ii] ^= 59;
	                     break;
	                case 3:
	                     temp3[ii] ^= 35;
	                     break;
	                case 4:
	                     temp3[ii] ^= 103;
	                     break;

	       	}
	     }
	    temp1[5] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 93;
	                     break;
	                case 1:
	                     temp3[ii] ^= 39;
	                     break;
	                case 2:
	                     temp3[ii] ^= 59;
	                     break;
	                case 3:
	                     temp3[ii] ^= 35;
	                     break;
	                case 4:
	                     temp3[ii] ^= 103;
	                     break;

	       	}
	     }
	    temp1[6] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 93;
	                     break;
	                case 1:
	                     temp3[ii] ^= 39;
	                     break;
	                case 2:
	                     temp3[ii] ^= 59;
	                     break;
	                case 3:
	                     temp3[ii] ^= 35;
	                     break;
	                case 4:
	                     temp3[ii] ^= 103;
	                     break;

	       	}
	     }
	    temp1[7] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 93;
	                     break;
	                case 1:
	                     temp3[ii] ^= 39;
	                     break;
	                case 2:
	                     temp3[ii] ^= 59;
	                     break;
	                case 3:
	                     temp3[ii] ^= 35;
	                     break;
	                case 4:
	                     temp3[ii] ^= 103;
	                     break;

	       	}
	     }
	    temp1[8] = new String(temp3).intern() ;
	    temp2 = "" ;
	    temp3 = temp2.toCharArray() ;
	    for (ii = 0; ii < temp3.length; ii++) {
	    	switch (ii % 5) {
	                case 0:
	                     temp3[ii] ^= 93;
	                     break;
	                case 1:
	                     temp3[ii] ^= 39;
	                     break;
	                case 2:
	                     temp3[ii] ^= 59;
	                     break;
	                case 3:
	                     temp3[ii] ^= 35;
	                     break;
	                case 4:
	                     temp3[ii] ^= 103;
	                     break;

	       	}
	     }
	    temp1[9] = new String(temp3).intern() ;
	    strings = temp1 ;
	}
}

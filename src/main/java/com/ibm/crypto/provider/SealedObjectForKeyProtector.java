package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;

/**
 * Subclass of SealedObject that gives access to the encoded algorithm
 * parameters of the sealed object.
 */

final class SealedObjectForKeyProtector extends SealedObject {
	static final long serialVersionUID = 2921156667515366531L;
	 /**
     * Constucts a Sealed Object from any Serializable object.
     *
     * @param object the object to be sealed
     * @param c the cipher used to seal the object
     *
     * @exception IOException if an error occurs during serialization
     * @exception IllegalBlockSizeException if cipher is a block cipher, no
     * padding has bee requested and the length of the encoding of the
     * object is not a  multiple of the cipher's block size
     * @see java.io.Serializable
     */
	SealedObjectForKeyProtector(Serializable object, Cipher c) 
                            throws IOException, IllegalBlockSizeException {
            super(object,c);
    }
	
	/**
	 * Returns the algorithm parameters the object was sealed with.
     *
	 * @return The AlgorithmParameters object, or null if there are no encoded parameters.
	 */
	AlgorithmParameters getAlgorithmParameters() {
		AlgorithmParameters params = null;
		if(encodedParams != null) {
			try {
				 params = AlgorithmParameters.getInstance(STRINGS[0], IBMJCE.getInstance());			
				 params.init(encodedParams);
			} catch (NoSuchAlgorithmException nosuchalgorithmexception) {
			     throw new RuntimeException(STRINGS[1]);
			} catch (IOException ioexception) {
                 throw new RuntimeException(STRINGS[2] + ioexception.getMessage());
			}
		}
		return params;
	}
	/**
     * Copy constructor.
     *
     * @param object sealed object to be copied
     */
	SealedObjectForKeyProtector(SealedObject object) {
		super(object);
	}

    /*
     * Strings are stored masked with a repeating five-value XOR key.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 88;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 74;
                    break;
                default:
                    mask = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

	/*
     * Strings used for the algorithm name and exception messages
     */    
    private static final String[] STRINGS = {
        /* 0 */ decode(""),
        /* 1 */ decode(""),
        /* 2 */ decode(""),
    };
}

/*
 * Converts between Seal secret keys and key specs: engineGenerateSecret wraps the bytes of a
 * SealKeySpec or SecretKeySpec in a SealSecretKey, engineGetKeySpec turns a checked key back into
 * one of those two spec types, and engineTranslateKey adopts another provider's key after checking
 * its algorithm and format. Every message, algorithm name and class name comes from the STRINGS
 * table, which decode fills once when the class is initialised.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret key factory for Seal keys.
 */
public final class SealSecretKeyFactory extends SecretKeyFactorySpi
{
    /**
     * Creates the key factory.
     */
    public SealSecretKeyFactory()
    {
    	// Construction fails with a SecurityException unless IBMJCE.isProviderClass accepts this
    	// factory's runtime class.
    	if(!IBMJCE.isProviderClass(getClass())) {
	    throw new SecurityException(STRINGS[1]);
	}
    }
    
    /**
     * Generates a secret key from thesupplied key specifications.
     */
    @Override
    protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException
    {
    	try {
    		if (spec == null) {
    		    throw new InvalidKeySpecException(STRINGS[0]);
    		}
    		// getKey returns a clone of the 20 stored bytes; SealSecretKey(byte[]) only rejects
    		// null and keeps the array it is given.
    		if (spec instanceof SealKeySpec) {
    			SealKeySpec seal = (SealKeySpec)spec;
    			return new SealSecretKey(seal.getKey());
    		} else if (spec instanceof SecretKeySpec) {
    			SecretKeySpec secretkeyspec = (SecretKeySpec)spec;
    			return new SealSecretKey(secretkeyspec.getEncoded());
    		} else {
    		    throw new InvalidKeySpecException(STRINGS[0]);
		}
    	} catch (InvalidKeyException invalidkeyexception) {
    		// The only InvalidKeyException here comes from a null key array, and it is rethrown as
    		// InvalidKeySpecException with the same message.
    		throw new InvalidKeySpecException(invalidkeyexception.getMessage());
    	}
    }

    /**
     * Translates the supplied <code>SecretKey</code> to a <code>KeySpec</code>.
     */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> clazz) throws InvalidKeySpecException
    {
        try {
            if(key == null || !(key instanceof SecretKey)) {
		throw new InvalidKeySpecException(STRINGS[7]);
	    }
            // The algorithm and the format must both match table entries, ignoring case, before
            // any spec is built.
            if(!key.getAlgorithm().equalsIgnoreCase(STRINGS[6])) {
	        throw new InvalidKeySpecException(STRINGS[7]);
	    }
	    if(!key.getFormat().equalsIgnoreCase(STRINGS[9])) {
	    	throw new InvalidKeySpecException(STRINGS[7]);
	    }
	    Class<?> class1 = Class.forName(STRINGS[2]);
	    Class<?> class2 = Class.forName(STRINGS[3]);
            // The first class is tested before the second, so a requested type assignable to both
            // gets a SealKeySpec; a null clazz fails both tests and reaches the exception below.
            if(clazz != null && class1.isAssignableFrom(clazz)) {
	        return new SealKeySpec(key.getEncoded());
	    }
            if(clazz != null && class2.isAssignableFrom(clazz)) {
	       	return new SecretKeySpec(key.getEncoded(),STRINGS[5]);
	    }
            throw new InvalidKeySpecException(STRINGS[4]);
	} catch(InvalidKeyException invalidkeyexception) {
	    // Reached when SealKeySpec rejects an encoding shorter than 20 bytes.
	    throw new InvalidKeySpecException(STRINGS[8]);
	} catch(ClassNotFoundException classnotfoundexception){
	    throw new InvalidKeySpecException(STRINGS[10] + classnotfoundexception.getMessage());
	}
    }

    /**
     * Translates the supplied secret key of a foreign provider into a
     * secret key of this factory, after checking its algorithm and format.
     * It does not convert the actual key material.
     */
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
    {
	// Every InvalidKeyException in this block, including the checks' own, leaves with the single
	// message at STRINGS[12].
	try {
            if(key == null || !key.getAlgorithm().equalsIgnoreCase(STRINGS[11])) {
	    	throw new InvalidKeyException(STRINGS[14]);
	    }
            if(!key.getFormat().equalsIgnoreCase(STRINGS[13])) {
	    	throw new InvalidKeyException(STRINGS[14]);
	    }
	    // A key that is already a SealSecretKey is returned unchanged; any other key is wrapped
	    // around its encoded bytes.
	    if(!(key instanceof SealSecretKey)) {
	    	return new SealSecretKey(key.getEncoded());
	    } else {
		return key;
	    }
	} catch(InvalidKeyException invalidkeyexception) {
	   throw new InvalidKeyException(STRINGS[12]);
	}
    }

    /*
     * Strings are stored masked with a repeating five-value XOR key.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Each char is XORed with a mask picked by its index mod 5; for index 7, 7 % 5 = 2
            // selects 58. XOR is its own inverse, so applying the same masks again restores the
            // input.
            switch (i % 5) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 59;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    /*
     * Strings used for class names, algorithm names and exception messages
     */    
    private static final String[] STRINGS = {
        /* 0 */  decode(""),
        /* 1 */  decode(""),
        /* 2 */  decode(""),
        /* 3 */  decode(""),
        /* 4 */  decode(""),
        /* 5 */  decode(""),
        /* 6 */  decode(""),
        /* 7 */  decode(""),
        /* 8 */  decode(""),
        /* 9 */  decode(""),
        /* 10 */ decode(""),
        /* 11 */ decode(""),
        /* 12 */ decode(""),
	/* 13 */ decode(""),
	/* 14 */ decode(""),
    };
}

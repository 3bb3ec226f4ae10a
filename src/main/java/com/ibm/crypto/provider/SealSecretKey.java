package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * This class implements Seal encryption key.
 */
final class SealSecretKey implements SecretKey
{
	static final long serialVersionUID = -3499551767078177917L;

    /* The 160 bits of the encryption Key */
    private byte[] key;

    /**
     * Uses the first 20 bytes (160 bits) in <code>key</code> starting
     * at <code>offset</code> as the encryption key for Seal.
     *
     * @param  key The key array.
     * @param  offset The offset within <code>key</code> at which the key begins.
     * @exception InvalidKeyException If <code>key</code> is null or fewer
     * than 20 bytes remain after the offset.
     */
    public SealSecretKey(byte[] key, int offset) throws InvalidKeyException {
    	try {
    	if ((key == null) || (key.length - offset < 1)) {
	        throw new InvalidKeyException(
		    STRINGS[3]);
		}
		if ((key.length - offset) < 20) {
		    throw new InvalidKeyException(STRINGS[4]);
		}
    	} catch (InvalidKeyException invalidkeyexception) {
    	    throw invalidkeyexception;
    	}
		this.key = new byte[20];
		System.arraycopy(key, offset, this.key, 0, 20);
	}

    /**
     * Uses the key array as the secret key for Seal.
     *
     * @param key The key array.
     * @exception InvalidKeyException If <code>key</code> is null.
     */
    public SealSecretKey(byte[] key) throws InvalidKeyException {
    	if(key == null) {
    	    throw new InvalidKeyException(STRINGS[2]);
    	}
    	this.key = key;
    }

    /**
     * Returns the standard algorithm name for this key.
     * @see javax.crypto.SecretKey
     *
     * @return the algorithm name
     */
    public String getAlgorithm() {
		return new String(STRINGS[0]);
    }

    /**
     * Returns the name of the encoding format for this secret key.
     *
     * @return the format name.
     */
    public String getFormat() {
    	return new String(STRINGS[1]);
    }

	/* 
	 * Returns a copy of the key bytes.
     */
    public byte[] getEncoded() {
    	return key.clone();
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
                    mask = 98;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 76;
                    break;
                case 3:
                    mask = 42;
                    break;
                default:
                    mask = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    /*
     * Strings used for the algorithm, format and exception messages
     */
    private static final String[] STRINGS = {
        /* 0 */ decode(""),
        /* 1 */ decode(""),
	/* 2 */ decode(""),
	/* 3 */ decode(""),
	/* 4 */ decode(""),
    };

}

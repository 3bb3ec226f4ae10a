/*
 * Represents a triple-DES secret key as 24 private bytes made of three 8-byte DES keys. The
 * constructors copy 24 bytes from the input and force odd parity on each 8-byte group. getEncoded
 * hands out copies. equals compares the bytes of any SecretKey whose algorithm matches either of
 * two accepted names. Deserialization replaces the array read from the stream with a copy, and
 * finalize zeroes the bytes.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class
DESedeKey implements SecretKey {

    /**
     * Fixes the serialization identity, so serialized keys stay readable while this value is
     * unchanged.
     */
    static final long serialVersionUID = -7197786037005065777L;

    private byte[] key;

    private	static final String[] strings;
    static {
	String[] staticStrings = new String[6];
	staticStrings[0] = decode("");
	staticStrings[1] = decode("");
	staticStrings[2] = decode("");
	staticStrings[3] = decode("");
	staticStrings[4] = decode("");
	staticStrings[5] = decode("");
	strings = staticStrings;
    }

    // strings are stored XOR-masked with a five-value key
    private static String decode(String masked) {
	
	char[] chars = masked.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	        case 0:
		    mask = 95;
		    break;
	        case 1:
		    mask = 29;
		    break;
	        case 2:
		    mask = 49;
		    break;
	        case 3:
		    mask = 32;
		    break;
	        default:
		    mask = 99;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    DESedeKey(byte[] keyData) throws InvalidKeyException {
	
	this(keyData, 0);
    }

    DESedeKey(byte[] keyData, int offset) throws InvalidKeyException {
	
	// At least 24 bytes must remain after offset; for example, a 30-byte array accepts offsets up
	// to 6.
	if ((keyData == null) || 
	    ((keyData.length - offset) < 24)) {
	    throw new InvalidKeyException(strings[2]); 
	}
	this.key = new byte[24];
	System.arraycopy(keyData, offset, this.key, 0, 24);

	// first adjust parity on input
	DESKeyGenerator.setOddParity(this.key, 0);
	// Offsets 0, 8 and 16 cover the three component keys.
	DESKeyGenerator.setOddParity(this.key, 8);
	DESKeyGenerator.setOddParity(this.key, 16);
    }

    public synchronized byte[] getEncoded() {
	
	// A copy is returned so callers cannot alter the stored key bytes.
	return key.clone(); 
    }

    public String getAlgorithm() {
	
	return strings[5]; 
    }

    public String getFormat() {
	
	return strings[3];
    }

    public int hashCode() {
	
	int i, sum;
	// The loop starts at i = 1, so byte 0 does not contribute: sum = key[1]*1 + key[2]*2 + ... +
	// key[23]*23, using signed byte values, then XORed with the hash of strings[4].
	for (i = 1, sum = 0; i < key.length; i++) {
	    sum += key[i]*i;
	}
	return (sum ^ strings[4].hashCode());
    }

    public boolean equals(Object obj) {
	
	if (this == obj) {
	    return true; // true for identical objects
	}

	// see if we can compare the keys
        if (!(obj instanceof SecretKey)) {
	    return false;
	}
	String thatAlgorithm = ((SecretKey)obj).getAlgorithm();
	// The other key must report one of two names from strings, compared without regard to case.
	if (!(thatAlgorithm.equalsIgnoreCase(strings[0])) 
	    && !(thatAlgorithm.equalsIgnoreCase(strings[1]))) {
	    return false;
	}
	
	// see if the key data is the same	
	byte[] thatKey = ((SecretKey)obj).getEncoded();
	boolean retval = Arrays.equals(this.key, thatKey);
	// The array returned by the other key is zeroed after the comparison so those bytes do not
	// stay in memory.
	Arrays.fill(thatKey, (byte)0x00);
	return retval;
    }

    // keep a private copy of the deserialized key bytes
    private void readObject(ObjectInputStream in)
    	throws IOException,
	ClassNotFoundException {
	
	in.defaultReadObject();
	this.key = this.key.clone();
    }

    // clear the key material
    protected void finalize() {
	
	// The null check makes a second call harmless, since key is set to null after it is zeroed.
	if (key != null) {
	    Arrays.fill(key, (byte)0x00);
	    key = null;
	}
    }
}

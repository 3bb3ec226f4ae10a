/*
 * Generates random DES secret keys for the provider's KeyGenerator service. Only a provider class
 * may construct it. It accepts a key size of 56 and no parameter specs, and holds one SecureRandom
 * that engineInit sets or engineGenerateKey creates on first use. Each key gets odd parity from
 * setOddParity, a helper DESedeKey also calls. It is redrawn while DESKeySpec.isWeak reports it
 * weak.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

public final class DESKeyGenerator extends KeyGeneratorSpi {

    private SecureRandom random = null;

    private	static final String[] strings;
    static {
	String[] staticStrings = new String[4];
	staticStrings[0] = decode("");
	staticStrings[1] = decode("");
	staticStrings[2] = decode("");
	staticStrings[3] = decode("");
	strings = staticStrings;
    }

    // messages are stored XOR-masked with a five-value key
    private static String decode(String masked) {
	
	char[] chars = masked.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	        case 0:
		    mask = 61;
		    break;
	        case 1:
		    mask = 21;
		    break;
	        case 2:
		    mask = 35;
		    break;
	        case 3:
		    mask = 16;
		    break;
	        default:
		    mask = 24;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    public DESKeyGenerator() {
	
	// Construction fails with a SecurityException unless IBMJCE recognises this class as one of
	// its provider classes.
	if (!IBMJCE.isProviderClass(getClass())) {
	    throw new SecurityException(strings[3]);
	}
    }

    protected void engineInit(SecureRandom random) {
	
	this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidAlgorithmParameterException {
	
	throw new InvalidAlgorithmParameterException
	    (strings[0]);
    }

    protected void engineInit(int keysize, SecureRandom random) {
	
	if (keysize != 56) {
	    throw new InvalidParameterException(strings[1]);
	}
	// A null random here leaves the default to be created on the first key generation.
	engineInit(random);
    }

    protected SecretKey engineGenerateKey()
    {
        DESKey key = null;
	// if the user has not explicitly set the SecureRandom instance
	// for this generator, just use a default one
	if (random == null) {
	    try {
		// The named algorithm is tried first; if it is not available, the platform default
		// SecureRandom is used instead.
		random = SecureRandom.getInstance(strings[2]);
	    } catch (NoSuchAlgorithmException nsae) {
		random = new SecureRandom();
	    }
	}

	try {
	    byte[] keyBytes = new byte[8];
	    // loop until we generate a non-weak key
	    do {
		random.nextBytes(keyBytes);
		setOddParity(keyBytes, 0);
	    } while (DESKeySpec.isWeak(keyBytes, 0));
	    // If DESKey rejects the bytes, the catch below leaves key null and null is returned.
	    key = new DESKey(keyBytes);
	} catch (InvalidKeyException ike) {
	    // key stays null
	}
	return key;
    }

    /**
     * Forces odd parity on the eight bytes starting at offset, keeping the top seven bits of each
     * byte; the array must hold at least offset + 8 bytes.
     */
    static void setOddParity(byte[] key, int offset) {

	if (key == null) {
	    return;
	}
	for (int i = 0; i < 8; i++) {
	    // Masking with 0xfe clears bit 0, which is then set to 1 only when the upper seven bits
	    // hold an even count: 0x06 has two bits set, (2 & 1) ^ 1 = 1, giving 0x07 with three bits
	    // set.
	    int b = key[offset] & 0xfe;
	    b |=
	    	((Integer.bitCount(b) & 1) ^ 1); 
	    key[offset++] = (byte)b;
	}
    }
}

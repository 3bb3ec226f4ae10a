/*
 * Configures a triple-DES block cipher on the shared buffering base: initEngine installs a
 * DESedeEngine, the block size is 8 bytes, and only 24-byte encoded keys are accepted.
 * getAlgorithm returns a name computed once by decode in the static initializer.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class DESedeCipher
    extends AbstractBufferingCipher
    implements DESFamily {

    private	static final String modeName;

    private	static final String algorithmName;

    static {
	algorithmName = decode("");
	modeName = decode("");
    }

    // names are stored XOR-masked with a five-value key
    private static String decode(String masked) {
	
	char[] chars = masked.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    // Index i uses the mask chosen by i % 5, so characters 0, 5 and 10 share one mask.
	    switch (i % 5) {
	        case 0:
		    mask = 96;
		    break;
	        case 1:
		    mask = 115;
		    break;
	        case 2:
		    mask = 77;
		    break;
	        case 3:
		    mask = 8;
		    break;
	        default:
		    mask = 68;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    public DESedeCipher() {
	
	super();
    }

    public DESedeCipher(String cipherName, String providerName)
	throws NoSuchAlgorithmException, NoSuchPaddingException {
	
	super(cipherName, providerName);
    }

    /**
     * Called by the base class to create its engine.
     */
    protected void initEngine() {
	
	// set the sub-engine
	engine = new DESedeEngine();
    }

    protected int engineGetBlockSize() { return 8; }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
	
	byte[] keyData = key.getEncoded();
	// Three 8-byte DES keys make 24 bytes; with one parity bit per byte, the effective size is 3 x
	// 56 = 168 bits.
	if (keyData.length != 24) {
	    throw new InvalidKeyException(); 
	}
	return 168;
    }

    protected String getAlgorithm() {
	
	return algorithmName;
    }
}

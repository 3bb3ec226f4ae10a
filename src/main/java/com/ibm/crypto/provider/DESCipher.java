/*
 * Configures a block cipher on the shared buffering base: initEngine installs a DESEngine as the
 * sub-engine, the block size is 8 bytes, and only 8-byte encoded keys are accepted, reported as 56
 * bits. The algorithm and mode names are computed once by decode in the static initializer, and
 * getAlgorithm returns the algorithm name.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class DESCipher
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
	    // The mask is picked by the character index modulo 5, so characters 2, 7 and 12 all use
	    // the same mask; XOR with the same mask twice restores the original char.
	    switch (i % 5) {
	        case 0:
		    mask = 126;
		    break;
	        case 1:
		    mask = 5;
		    break;
	        case 2:
		    mask = 93;
		    break;
	        case 3:
		    mask = 57;
		    break;
	        default:
		    mask = 56;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	// Interning makes each decoded name share one String instance with any equal string literal.
	return new String(chars).intern();
    }

    public DESCipher() {
	
	super();
    }

    public DESCipher(String cipherName, String providerName)
	throws NoSuchAlgorithmException, NoSuchPaddingException {
	
	super(cipherName, providerName);
    }

    /**
     * Called by the base class to create its engine; engine is a field inherited from the base.
     */
    protected void initEngine() {
	
	// set the sub-engine
	engine = new DESEngine();
    }

    protected int engineGetBlockSize() { return 8; }

    protected String getAlgorithm() {
	
	return algorithmName;
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
	
	byte[] keyData = key.getEncoded();
	// Only the encoded length is checked; 8 bytes give 56 because each byte carries one parity
	// bit, 8 x 7 = 56.
	if (keyData.length != 8) {
	    throw new InvalidKeyException();
	}
	return 56;
    }
}

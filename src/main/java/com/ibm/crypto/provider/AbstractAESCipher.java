/*
 * Supplies the AES-specific parts of AbstractBufferingCipher: a fixed 16-byte block size,
 * key-length validation and the algorithm name. Concrete subclasses implement initEngine. The mode
 * and padding constructor passes its arguments to the superclass, whose declared exceptions cover
 * unsupported names.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public abstract class AbstractAESCipher extends AbstractBufferingCipher implements AESFamily
{

    private static final String name = decode(new String[] { "" }, new int[] { 15, 25, 92, 117, 38 })[0];
    private static final String strings[] = decode(new String[] { "", "", "" }, new int[] { 15, 25, 92, 117, 38 });

    // Strings are stored XOR-masked with a rolling five-value key
    private static String[] decode(String[] encoded, int[] mask)
    {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
                chars[j] = (char) (chars[j] ^ mask[j % mask.length]);
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }
    
 
    /**
     * Each concrete subclass supplies its own engine setup.
     */
    protected abstract void initEngine();
    
    
    public AbstractAESCipher()
    {
    }
    
    public AbstractAESCipher(String mode, String padding)
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        super(mode, padding);
    }
    

    protected int engineGetBlockSize()
    {
        // The AES block size is 16 bytes whatever the key length.
        return 16;
    }
    
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        // Validates the encoded byte length against AESKeyLengths and reports the size in bits: a
        // 32-byte key returns 256.
        byte keyBytes[] = key.getEncoded();
        if(!AESKeyLengths.isValid(keyBytes.length))
            throw new InvalidKeyException(strings[1] + keyBytes.length + strings[0]);
        else
            return keyBytes.length * 8;
    }


    protected String getAlgorithm()
    {
        // The algorithm name comes from strings[2].
        return strings[2];
    }
    

}

/*
 * Wraps raw RC4 key bytes as a SecretKey. The offset constructor copies the bytes from offset to
 * the end of the array after checking that between 1 and 256 of them remain. The single-argument
 * constructor rejects only null. getEncoded hands out a clone, while the algorithm and format
 * names come from strings.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class ARCFOURSecretKey implements SecretKey
{

   
    /**
     * Fixed serialization ID, since SecretKey is Serializable.
     */
    static final long serialVersionUID = -5823718662294584643L;
    private byte key[];
    
    private static final String strings[] = decode(new String[] { "", "", "", "", "" }, new int[] { 34, 90, 78, 103, 54 });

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
    
    public ARCFOURSecretKey(byte keyBytes[], int offset)
        throws InvalidKeyException
    {
        // A null array, or no bytes left after the offset, is rejected: a 10-byte array with
        // offset 10 leaves 0 bytes.
        if(keyBytes == null || keyBytes.length - offset < 1)
            throw new InvalidKeyException(strings[1]);
        // The upper bound is 256 bytes: a 300-byte array with offset 20 leaves 280, which is
        // rejected.
        if(keyBytes.length - offset > 256)
        {
            throw new InvalidKeyException(strings[0]);
        } else
        {
            key = new byte[keyBytes.length - offset];
            System.arraycopy(keyBytes, offset, key, 0, keyBytes.length - offset);
            return;
        }
    }

    public ARCFOURSecretKey(byte keyBytes[])
        throws InvalidKeyException
    {
        if(keyBytes == null)
        {
            throw new InvalidKeyException(strings[4]);
        } else
        {
            key = keyBytes;
            return;
        }
    }

    public String getAlgorithm()
    {
        // new String gives each caller its own String object with the same content.
        return new String(strings[2]);
    }

    public byte[] getEncoded()
    {
        // Returns a clone so callers cannot alter the key bytes held here.
        return key.clone();
    }

    public String getFormat()
    {
        return new String(strings[3]);
    }



}

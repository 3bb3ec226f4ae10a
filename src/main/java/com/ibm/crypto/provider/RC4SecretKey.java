/*
 * Holds raw RC4 key bytes as a JCE SecretKey. The offset constructor copies the tail of an array
 * after checking its length, the other constructor keeps the given array, and getEncoded hands out
 * clones. Algorithm and format names come from a string table built once in the static
 * initializer.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class RC4SecretKey
implements SecretKey
{
    static
    {
        // decode the XOR-obfuscated message table
        String encoded[] = { "", "", "", "", "" };
        String as[] = new String[encoded.length];
        // Each table entry is rebuilt by XORing every char with one of five masks, picked by its
        // position modulo 5, and the result is interned.
        for(int index = 0; index < encoded.length; index++)
        {
            char chars[] = encoded[index].toCharArray();
            for(int pos = 0; pos < chars.length; pos++)
            {
                int mask;
                switch(pos % 5)
                {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 112;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            as[index] = new String(chars).intern();
        }
        STRINGS = as;
    }

    public RC4SecretKey(byte keyBytes[], int offset)
        throws InvalidKeyException
    {
        // The key is everything from offset to the end of the array and must hold 1 to 256 bytes;
        // for example, a 20-byte array with offset 4 yields a 16-byte key.
        if(keyBytes == null || keyBytes.length - offset < 1)
            throw new InvalidKeyException(STRINGS[2]);
        if(keyBytes.length - offset > 256)
            throw new InvalidKeyException(STRINGS[3]);
        else
        {
            key = new byte[keyBytes.length - offset];
            System.arraycopy(keyBytes, offset, key, 0, key.length);
            return;
        }
    }

    public RC4SecretKey(byte key[])
        throws InvalidKeyException
    {
        if(key == null)
        {
            throw new InvalidKeyException(STRINGS[4]);
        } else
        {
            // Keeps the caller's array as is; the only check is for null.
            this.key = key;
            return;
        }
    }

    public String getAlgorithm()
    {
        return new String(STRINGS[1]);
    }

    public String getFormat()
    {
        return new String(STRINGS[0]);
    }

    public byte[] getEncoded()
    {
        // Returns a clone, so callers cannot alter the stored key bytes through the result.
        return key.clone();
    }

    private static final String STRINGS[];
    static final long serialVersionUID = -5823718662294584643L;
    private byte key[];

}

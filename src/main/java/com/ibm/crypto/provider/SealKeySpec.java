package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * This class implements the java.security.spec.KeySpec interface for
 * Seal object. Key is 160 bits (20 bytes) in length. An exception is thrown
 * if an invalid key or key len is passed to the constructor.
 */
public class SealKeySpec implements KeySpec {
    private byte[] key;
    
    /**
     * Creates a SealKeySpec with the given key.
     *
     * @param key Byte array containing the key value for Seal
     *            algorithm as 20 bytes (160 bit).
     * @exception InvalidKeyException if the given key is null, empty or
     * shorter than 20 bytes.
     */
    public SealKeySpec(byte[] key) throws InvalidKeyException {
       this(key,0);
    }

    /**
     * Creates a SealKeySpec with the given key and offset within the key 
     * where the key begins.
     *
     * @param key Byte array containing the key value for Seal
     *            algorithm as 20 bytes (160 bit).
     * @param  offset Offset within <i>key</i> where the key begins.
     * @exception InvalidKeyException  if the given key is null or empty,
     * or fewer than 20 bytes remain after the offset.
     */ 
    public SealKeySpec(byte[] key, int offset) throws InvalidKeyException {
        // check for key
        if (key == null) {
            throw new InvalidKeyException(STRINGS[1]);
        }
        if (key.length == 0) {
            throw new InvalidKeyException(STRINGS[2]);
        }

        if (key.length - offset < 1) {
            throw new InvalidKeyException(STRINGS[3]);
        }
        /* Seal 160-bit key.  min len requirement for key */
        if ((key.length - offset) < 20) {
            throw new InvalidKeyException(STRINGS[0]);
        }

        this.key = new byte[20]; 
        System.arraycopy(key, offset, this.key, 0, 20);
    }
   /**
     * Returns a copy of the key.
     *
     * @return the key.
     */
    public byte[] getKey() {
        return this.key.clone();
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
                    mask = 114;
                    break;
                case 1:
                    mask = 21;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 110;
                    break;
                default:
                    mask = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /*
     * Strings used in exception messages
     */
    private static final String[] STRINGS = {
        /* 0 */ decode(""),
        /* 1 */ decode(""),
        /* 2 */ decode(""),
        /* 3 */ decode(""),
    };
}

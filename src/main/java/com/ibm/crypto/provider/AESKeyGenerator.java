/*
 * Generates random AES secret keys for the JCE key generator framework. The constructor refuses to
 * build an instance unless IBMJCE.isProviderClass accepts the class. engineInit with a bit size
 * sets the key length in bytes and stores the random source, and engineGenerateKey fills a byte
 * array of that length and wraps it in AESSecretKey. If no random source was supplied, one is
 * created on first generation and kept. Initialization with a parameter spec is always rejected.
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

public final class AESKeyGenerator extends KeyGeneratorSpi {

    /**
     * Exception messages and an algorithm name, read by index below.
     */
    private static final String strings[] = decode(new String[] {"", "", "", ""}, new int[] {48, 104, 95, 12, 71});

    private SecureRandom random;
    /**
     * Key length in bytes, not bits; stays at 16 unless engineInit(int, ...) picks another valid
     * length.
     */
    private int keySize = 16;

    // Strings are stored XOR-masked with a rolling five-value key
    private static String[] decode(String[] encoded, int[] mask) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
                chars[j] = (char) (chars[j] ^ mask[j % mask.length]);
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    public AESKeyGenerator() {
        random = null;
        // Construction throws SecurityException unless the provider accepts this exact class.
        if (!IBMJCE.isProviderClass(getClass()))
            throw new SecurityException(strings[0]);
        else
          return;
    }

    protected final void engineInit(SecureRandom secureRandom) {
        random = secureRandom;
    }

    protected final void engineInit(AlgorithmParameterSpec algorithmparameterspec, SecureRandom secureRandom)
        throws InvalidAlgorithmParameterException
    {
        // Always rejects a spec, so only a bit size or a random source can configure this
        // generator.
        throw new InvalidAlgorithmParameterException(strings[2]);
    }

    protected final void engineInit(int i, SecureRandom secureRandom)
    {
        // The bit size must be a whole number of bytes before AESKeyLengths.isValid checks the
        // byte count: 192 passes as 24 bytes, while 100 fails here because 100 % 8 is 4.
        if(i % 8 != 0)
            throw new InvalidParameterException(strings[1]);
        if(!AESKeyLengths.isValid(i / 8))
        {
            throw new InvalidParameterException(strings[1]);
        } else
        {
            keySize = i / 8;
            // Delegates to the one-argument init so both init paths store the random source in the
            // same field.
            engineInit(secureRandom);
            return;
        }
    }

    protected final SecretKey engineGenerateKey()
    {
        // With no random source, asks SecureRandom.getInstance for the algorithm named in
        // strings[3] and falls back to a default SecureRandom if that algorithm is unavailable;
        // the chosen instance is reused on later calls.
        if(random == null)
            try
            {
                random = SecureRandom.getInstance(strings[3]);
            }
            catch(NoSuchAlgorithmException nosuchalgorithmexception)
            {
                random = new SecureRandom();
            }
        // keySize bytes of randomness, so the default of 16 yields a 128-bit key.
        byte keyBytes[] = new byte[keySize];
        random.nextBytes(keyBytes);
        try
        {
            return new AESSecretKey(keyBytes);
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            return null;
        }
    }

}

/*
 * Exposes RC4 key generation through KeyGeneratorSpi by forwarding each init and generate call to
 * an RC4KeyGeneratorCore created in the constructor. Construction fails with SecurityException
 * unless IBMJCE accepts the class. Initialization with a parameter spec always throws, so only a
 * key size or a random source can configure the core.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class ARCFOURKeyGenerator extends KeyGeneratorSpi {

    /**
     * Created once per instance with strings[2] as its argument; all key-size and randomness state
     * lives inside it.
     */
    private RC4KeyGeneratorCore generator;
    
    private static final String strings[] = decode(new String[] { "", "", "" }, new int[] { 111, 107, 120, 23, 11 });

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

    public ARCFOURKeyGenerator()
    {
        if(!IBMJCE.isProviderClass(getClass()))
            throw new SecurityException(strings[1]);
        else
            generator = new RC4KeyGeneratorCore(strings[2]);
    }

    protected final void engineInit(SecureRandom secureRandom)
    {
        generator.init(secureRandom);
    }

    protected final void engineInit(AlgorithmParameterSpec algorithmparameterspec, SecureRandom secureRandom)
        throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    protected final void engineInit(int i, SecureRandom secureRandom)
    {
        // Checking the size and its unit is left to the core.
        generator.init(i, secureRandom);
    }

    protected final SecretKey engineGenerateKey()
    {
        // The key comes straight from the core, with no further checks here.
        return generator.generateKey();
    }


}

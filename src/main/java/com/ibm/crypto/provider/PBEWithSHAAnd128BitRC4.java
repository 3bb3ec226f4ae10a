package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

/**
 * PBE cipher that derives a 128 bit RC4 key from a password using SHA and
 * delegates the actual encryption to an RC4 cipher.
 */

public final class PBEWithSHAAnd128BitRC4 extends CipherSpi
{
    // member variables
    //-----------------

    /** the internal cipher implementation delegate */
    protected RC4 rc4;

    /** the pseudo-random salt value */
    protected byte[] salt;

    /** the iteration count */
    protected int iterationCount = 10;

    public PBEWithSHAAnd128BitRC4() throws NoSuchAlgorithmException,
            NoSuchPaddingException
    {
        if (!IBMJCE.isProviderClass(getClass())) {
            throw new SecurityException(strings[13]);
        }
        rc4 = new RC4();
    }

    // modes not applicable
    // --------------------
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        throw new NoSuchAlgorithmException(strings[9]);
    }

    // padding not applicable
    //------------------------
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        throw new NoSuchPaddingException(strings[12]);
    }

    // block size of the RC4 delegate
    //-------------------------------
    protected int engineGetBlockSize()
    {
        return rc4.engineGetBlockSize();
    }

    // output size as computed by the RC4 delegate
    //--------------------------------------------
    protected int engineGetOutputSize(int inputLen)
    {
        return rc4.engineGetOutputSize(inputLen);
    }

    // IV of the RC4 delegate
    //-----------------------
    protected byte[] engineGetIV()
    {
        return rc4.engineGetIV();
    }

    // returns parameters used (or null)
    //----------------------------------
    protected AlgorithmParameters engineGetParameters()
    {
        if (salt == null)
        {
            return null;
        }
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        AlgorithmParameters params = null;
        try
        {
            params = AlgorithmParameters.getInstance(strings[7],
                IBMJCE.getInstance());
            params.init(pbeSpec);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException(strings[8]);
        }
        catch (InvalidParameterSpecException ex)
        {
            throw new RuntimeException(pbeSpec.getClass() + strings[6]);
        }
        return params;
    }

    protected void engineInit(int mode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        if ((mode == Cipher.DECRYPT_MODE) ||
                (mode == Cipher.UNWRAP_MODE))
        {
            // decryption and unwrapping need the salt and iteration count
            // from an algorithmParameterSpec
            throw new InvalidKeyException(strings[11]);
        }
        try
        {
            engineInit(mode, key, (AlgorithmParameterSpec) null, random);
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            // should never happen
            throw new RuntimeException(ex.getMessage());
        }
    }

    protected void engineInit(int mode, Key key,
            AlgorithmParameterSpec paramSpec,
            SecureRandom random) throws InvalidKeyException,
                    InvalidAlgorithmParameterException
    {
        if (((mode == Cipher.DECRYPT_MODE) ||
                (mode == Cipher.UNWRAP_MODE)) &&
                (paramSpec == null))
        {
            // Must supply an algorithmParameterSpec for
            // decryption of data or key objects
            throw new InvalidAlgorithmParameterException(strings[2]);
        }
        try
        {
            // check the key algorithm
            // -----------------------
            if (key == null ||
                key.getAlgorithm().toUpperCase().startsWith(strings[0]) ==
                    false)
            {
                throw new InvalidKeyException(strings[4]);
            }
            if (paramSpec == null)
            {
                // generate the salt (use the default salt length - 8 bytes)
                // ----------------------------------------------------------
                salt = new byte[8];
                random.nextBytes(salt);
            }
            else 
            {
                // retrieve the salt (and custom iteration count if specified)
                // -----------------------------------------------------------
                if (!(paramSpec instanceof PBEParameterSpec))
                {
                    throw new InvalidAlgorithmParameterException(strings[3]);
                }
                salt = ((PBEParameterSpec) paramSpec).getSalt();
                iterationCount = ((PBEParameterSpec) paramSpec)
                        .getIterationCount();
            }
            byte[] passwordBytes = key.getEncoded();
            char[] password = new char[passwordBytes.length];
            for (int i=0; i<password.length; i++)
            {
                password[i] = (char)(passwordBytes[i] & 0x007F);
            }
            // clean up the temp array
            Arrays.fill(passwordBytes, (byte)0x00);
            // derive 16 bytes (128 bits) of key material with diversifier
            // byte 0x01
            // -------------------------------------------------------------
            byte[] material = PKCS12KeyDerivation.derive((byte)0x01,
                strings[1],
                password, salt, iterationCount, 16);
            // clean up the password as it is no longer needed
            Arrays.fill(password, ' ');
            RC4SecretKey s = new RC4SecretKey(material);
            rc4.engineInit(mode, s, random);
        }
        catch (NoSuchAlgorithmException ex)
        {
            // convert to an InvalidKeyException
            throw new InvalidKeyException(ex.toString());
        }
    }

    protected void engineInit(int mode, Key key,
            AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException,
                    InvalidAlgorithmParameterException
    {
        PBEParameterSpec pbeSpec = null;
        if (params != null)
        {
            try {
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException ex)
            {
                throw new InvalidAlgorithmParameterException(strings[5]);
            }
        }
        engineInit(mode, key, pbeSpec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset,
        int inputLen)
    {
        return rc4.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset,
        int inputLen, 
        byte[] output, int outputOffset) throws ShortBufferException
    {
        return rc4.engineUpdate(input, inputOffset, inputLen, output,
                outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset,
        int inputLen) throws IllegalBlockSizeException, BadPaddingException
    {
        return rc4.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset,
        int inputLen,
        byte[] output, int outputOffset)
        throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException
    {
        return rc4.engineDoFinal(input, inputOffset, inputLen, output,
                outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        // the derived RC4 key is always 128 bits
        return 128;
    }

    /**
     * Wrap a key.
     *
     * @param key the key to be wrapped.
     *
     * @return the wrapped key.
     *
     * @exception IllegalBlockSizeException if this cipher is a block
     * cipher, no padding has been requested (only in encryption mode), and
     * the total input length of the key data is not a multiple of block size.
     * @exception InvalidKeyException if the key has no encoding.
     */
    protected byte[] engineWrap(Key key) 
        throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;

        try {
            byte[] encodedKey = key.getEncoded();
            if ((encodedKey == null) || (encodedKey.length == 0)) {
                throw new InvalidKeyException(strings[10]);
            }

            result = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException ePadding) {
        // ignored; null is returned
        }

        return result;
    }

    /**
     * Unwrap a previously wrapped key.
     *
     * @param wrappedKey the key to be unwrapped.
     *
     * @return the unwrapped key.
     *
     * @exception NoSuchAlgorithmException if no installed providers
     * can create keys of type <code>wrappedKeyType</code> for the
     * <code>wrappedKeyAlgorithm</code>.
     * @exception InvalidKeyException if <code>wrappedKey</code> does not
     * represent a wrapped key of type <code>wrappedKeyType</code> for
     * the <code>wrappedKeyAlgorithm</code>.
     */
    protected Key engineUnwrap(byte[] wrappedKey,
                           String wrappedKeyAlgorithm,
                           int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encodedKey = null;

        try {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch(BadPaddingException p) {
            InvalidKeyException ike = new InvalidKeyException();
            throw ike;
        } catch(IllegalBlockSizeException i) {
            InvalidKeyException ike = new InvalidKeyException();
            throw ike;
        }

        switch(wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.publicKey(encodedKey, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.privateKey(encodedKey, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.secretKey(encodedKey, wrappedKeyAlgorithm);
            break;
        }

        return key;
    }

    private final static String[] strings;
    static {
        String[] decoded = new String[14];
        strings = decoded;
        int counter = 1; // first decoded string
        String encoded = ""; // the next encoded string
        while (counter >= 0) {
            char[] chars = encoded.toCharArray();
            final int len = chars.length;
            for (int i=0; i<len; ++i) {
                char c = chars[i];
                switch (i%5) {
                case 0: c ^= 0x0072; break;
                case 1: c ^= 0x0037; break;
                case 2: c ^= 0x0009; break;
                case 3: c ^= 0x004A; break;
                default: c ^= 0x003D;
                }
                chars[i] = c;
            }
            decoded[counter - 1] = new String(chars).intern();
            switch (counter) {
            case 1: encoded = ""; break;
            case 2: encoded = ""; break;
            case 3: encoded = ""; break;
            case 4: encoded = ""; break;
            case 5: encoded = ""; break;
            case 6: encoded = ""; break;
            case 7: encoded = ""; break;
            case 8: encoded = ""; break;
            case 9: encoded = ""; break;
            case 10: encoded = ""; break;
            case 11: encoded = ""; break;
            case 12: encoded = ""; break;
            case 13: encoded = ""; break;
            default: counter = -2;
            }
            ++counter;
        }
    }
};

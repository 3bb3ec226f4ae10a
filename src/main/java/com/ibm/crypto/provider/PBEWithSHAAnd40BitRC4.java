/*
 * Builds a password-based cipher that turns a password key, a salt and an iteration count into a
 * 40-bit RC4 key, then passes all data processing to a wrapped RC4 instance. The constructor
 * creates that RC4 delegate. Both the AlgorithmParameters and the spec-less init overloads lead
 * into the AlgorithmParameterSpec overload, which fixes the salt and iteration count that
 * engineGetParameters later reports. Update, doFinal, wrap and unwrap go straight to the delegate,
 * so they rely on an init call having keyed it first. Mode and padding cannot be changed.
 */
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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi
{

    public PBEWithSHAAnd40BitRC4()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Default iteration count, kept whenever init receives no PBEParameterSpec; a supplied
        // spec overwrites it.
        iterationCount = 10;
        // Construction fails with a SecurityException unless IBMJCE.isProviderClass accepts this
        // class, so the RC4 delegate exists only once that check passes.
        if(!IBMJCE.isProviderClass(getClass()))
            throw new SecurityException(strings[13]);
        else
            rc4 = new RC4();
    }

    protected void engineSetMode(String s)
        throws NoSuchAlgorithmException
    {
        // Any mode request is rejected; the cipher has only the fixed stream behaviour of the RC4
        // delegate.
        throw new NoSuchAlgorithmException(strings[4]);
    }

    protected void engineSetPadding(String s)
        throws NoSuchPaddingException
    {
        throw new NoSuchPaddingException(strings[3]);
    }

    protected int engineGetBlockSize()
    {
        // Block size, output size and IV all come from the RC4 delegate, so they reflect its state
        // after init.
        return rc4.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int i)
    {
        return rc4.engineGetOutputSize(i);
    }

    protected byte[] engineGetIV()
    {
        return rc4.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        // Salt is null until an init call succeeds, so callers get no parameters before then.
        if(salt == null)
            return null;
        PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
        AlgorithmParameters params;
        try
        {
            // Parameters are built through the IBMJCE provider and initialised from the current
            // salt and iteration count; lookup or spec failures become unchecked exceptions.
            params = AlgorithmParameters.getInstance(strings[0], IBMJCE.getInstance());
            params.init(spec);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(strings[2]);
        }
        catch(InvalidParameterSpecException e)
        {
            throw new RuntimeException(spec.getClass() + strings[1]);
        }
        return params;
    }

    protected void engineInit(int i, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // Modes 2 and 4 are Cipher.DECRYPT_MODE and Cipher.UNWRAP_MODE. They need the salt used at
        // encryption time, which this overload cannot receive, so it fails early.
        if(i == 2 || i == 4)
            throw new InvalidKeyException(strings[6]);
        try
        {
            engineInit(i, key, (AlgorithmParameterSpec)null, random);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int i, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Decrypt and unwrap without a spec are refused, because a freshly generated salt would
        // not match the one used to encrypt.
        if((i == 2 || i == 4) && paramSpec == null)
            throw new InvalidAlgorithmParameterException(strings[10]);
        try
        {
            // The key must be non-null and its upper-cased algorithm name must start with a fixed
            // prefix; otherwise init fails before any salt is set.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[11]))
                throw new InvalidKeyException(strings[9]);
            if(paramSpec == null)
            {
                // With no spec (encrypt or wrap only) a new 8-byte salt comes from the caller's
                // SecureRandom, and iterationCount keeps its current value.
                salt = new byte[8];
                random.nextBytes(salt);
            } else
            if(paramSpec instanceof PBEParameterSpec)
            {
                // The spec's salt and count replace the current ones and are what
                // engineGetParameters returns afterwards.
                salt = ((PBEParameterSpec)paramSpec).getSalt();
                iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
            } else
            {
                throw new InvalidAlgorithmParameterException(strings[8]);
            }
            byte encoded[] = key.getEncoded();
            char password[] = new char[encoded.length];
            // Each encoded key byte becomes one password char holding only its low 7 bits, so a
            // byte of 0xC1 gives the char 0x41.
            for(int j = 0; j < password.length; j++)
                password[j] = (char)(encoded[j] & 0x7f);

            // The encoded key copy is zeroed right after conversion so the raw password bytes do
            // not stay in this array.
            Arrays.fill(encoded, (byte)0);
            // derive the RC4 key bytes (length 5) from password, salt and iteration count
            byte keyBytes[] = PKCS12KeyDerivation.derive((byte)1, strings[7], password, salt, iterationCount, 5);
            // The password chars are overwritten with spaces once derivation has used them.
            Arrays.fill(password, ' ');
            RC4SecretKey rc4Key = new RC4SecretKey(keyBytes);
            // The derived 5 bytes key the RC4 delegate in the requested mode. All later update and
            // doFinal calls use that keystream.
            rc4.engineInit(i, rc4Key, random);
            return;
        }
        catch(NoSuchAlgorithmException e)
        {
            // A missing algorithm during derivation is reported as a bad key rather than as a
            // lookup failure.
            throw new InvalidKeyException(e.toString());
        }
    }

    protected void engineInit(int i, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        Object spec = null;
        if(params != null)
            try
            {
                // Only a PBEParameterSpec can be pulled from the parameters; any other form
                // becomes InvalidAlgorithmParameterException. Null params leave spec null, which
                // then follows the generated-salt path.
                spec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(strings[12]);
            }
        engineInit(i, key, ((AlgorithmParameterSpec) (spec)), random);
    }

    protected byte[] engineUpdate(byte input[], int i, int j)
    {
        // Stream data passes through unchanged in length; the RC4 delegate does all the
        // processing.
        return rc4.engineUpdate(input, i, j);
    }

    protected int engineUpdate(byte input[], int i, int j, byte output[], int k)
        throws ShortBufferException
    {
        return rc4.engineUpdate(input, i, j, output, k);
    }

    protected byte[] engineDoFinal(byte input[], int i, int j)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return rc4.engineDoFinal(input, i, j);
    }

    protected int engineDoFinal(byte input[], int i, int j, byte output[], int k)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return rc4.engineDoFinal(input, i, j, output, k);
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        // Fixed at 40 bits whatever key is passed, matching the 5 derived key bytes.
        return 40;
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte wrapped[] = null;
        try
        {
            byte encoded[] = key.getEncoded();
            // A key with no encoding cannot be wrapped, so it is refused before any cipher work.
            if(encoded == null || encoded.length == 0)
                throw new InvalidKeyException(strings[5]);
            // Wrapping is a plain encryption of the key's encoding through doFinal, which ends
            // this operation on the delegate.
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        }
        catch(BadPaddingException e) { }
        // If doFinal threw BadPaddingException, the catch leaves wrapped as null and null is
        // returned.
        return wrapped;
    }

    protected Key engineUnwrap(byte wrapped[], String s, int i)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Object unwrapped = null;
        byte encoded[];
        try
        {
            // Padding and block-size failures while decrypting are both reported as
            // InvalidKeyException without a message.
            encoded = engineDoFinal(wrapped, 0, wrapped.length);
        }
        catch(BadPaddingException e)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e)
        {
            throw new InvalidKeyException();
        }
        // Values 1, 2 and 3 match Cipher.PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY. ConstructKeys
        // rebuilds the key from the decrypted bytes and the algorithm name s.
        switch(i)
        {
        // Any other key type leaves unwrapped null, so null is returned.
        default:
            break;

        case 1: // '\001'
            unwrapped = ConstructKeys.publicKey(encoded, s);
            break;

        case 2: // '\002'
            unwrapped = ConstructKeys.privateKey(encoded, s);
            break;

        case 3: // '\003'
            unwrapped = ConstructKeys.secretKey(encoded, s);
            break;
        }
        return ((Key) (unwrapped));
    }

    /**
     * Starts at 10 in the constructor and changes only when init receives a PBEParameterSpec.
     */
    protected int iterationCount;
    /**
     * Null before the first successful init; holds the salt used for key derivation and for
     * engineGetParameters.
     */
    protected byte salt[];
    /**
     * RC4 cipher created in the constructor and re-keyed by every successful init.
     */
    protected RC4 rc4;
    /**
     * Message and name table read by index throughout the class; filled once by the static block
     * below.
     */
    private static final String strings[];

    // decode the obfuscated string table
    static 
    {
        // Fourteen slots, filled in index order 0 to 13, one per pass of the loop below.
        String table[] = new String[14];
        String s = "";
        byte state = -1;
        int i = 0;
        String target[] = table;
        decode:
        do
        {
            char chars[] = s.toCharArray();
            int k = chars.length;
            for(int j = 0; j < k; j++)
            {
                // Each char is XORed with one of five fixed values chosen by its position modulo
                // 5, so positions 0, 5, 10 share a value.
                switch(j % 5)
                {
                case 0: // '\0'
                    chars[j] = (char)(chars[j] ^ 0x75);
                    break;

                case 1: // '\001'
                    chars[j] = (char)(chars[j] ^ 0x78);
                    break;

                case 2: // '\002'
                    chars[j] = (char)(chars[j] ^ 0x3c);
                    break;

                case 3: // '\003'
                    chars[j] = (char)(chars[j] ^ 0x16);
                    break;

                case 4: // '\004'
                    chars[j] = (char)(chars[j] ^ 0xc);
                    break;
                }
            }

            // Interning lets equal results share one String instance.
            s = (new String(chars)).intern();
            // The state starts at -1 (the default branch) and each case stores s at index i, then
            // moves to the next index and state. So state -1 fills slot 0, and state 12 fills slot
            // 13.
            switch(state)
            {
            default:
                target[i] = s;
                target = table;
                i = 1;
                s = "";
                state = 0;
                break;

            case 0: // '\0'
                target[i] = s;
                target = table;
                i = 2;
                s = "";
                state = 1;
                break;

            case 1: // '\001'
                target[i] = s;
                target = table;
                i = 3;
                s = "";
                state = 2;
                break;

            case 2: // '\002'
                target[i] = s;
                target = table;
                i = 4;
                s = "";
                state = 3;
                break;

            case 3: // '\003'
                target[i] = s;
                target = table;
                i = 5;
                s = "";
                state = 4;
                break;

            case 4: // '\004'
                target[i] = s;
                target = table;
                i = 6;
                s = "";
                state = 5;
                break;

            case 5: // '\005'
                target[i] = s;
                target = table;
                i = 7;
                s = "";
                state = 6;
                break;

            case 6: // '\006'
                target[i] = s;
                target = table;
                i = 8;
                s = "";
                state = 7;
                break;

            case 7: // '\007'
                target[i] = s;
                target = table;
                i = 9;
                s = "";
                state = 8;
                break;

            case 8: // '\b'
                target[i] = s;
                target = table;
                i = 10;
                s = "";
                state = 9;
                break;

            case 9: // '\t'
                target[i] = s;
                target = table;
                i = 11;
                s = "";
                state = 10;
                break;

            case 10: // '\n'
                target[i] = s;
                target = table;
                i = 12;
                s = "";
                state = 11;
                break;

            case 11: // '\013'
                target[i] = s;
                target = table;
                i = 13;
                s = "";
                state = 12;
                break;

            case 12: // '\f'
                target[i] = s;
                // Only after the last slot is filled is the table published to strings and the
                // loop left.
                strings = table;
                break decode;
            }
        } while(true);
    }
}

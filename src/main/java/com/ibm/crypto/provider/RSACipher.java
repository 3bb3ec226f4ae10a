/*
 * Implements RSA as a cipher. engineInit turns the key into an RSAKey, picks the padding type from
 * the padding name and the direction, builds an RSAPadding sized to the modulus, and clears the
 * buffer. engineUpdate only collects bytes. engineDoFinal checks the total length, then pads and
 * runs RSACore when encrypting, or runs RSACore and unpads when decrypting. Padding is chosen only
 * at init, so engineSetPadding has to come before it.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * RSA encryption in mode ECB with PKCS1Padding (PKCS#1 v1.5 block type 1 when the private key encrypts,
 * type 2 when the public key does) or NoPadding, with a public or a private key, through RSACore and
 * RSAPadding. The input is buffered up to the modulus length.
 */
public abstract class RSACipher extends CipherWithWrappingSpi {

    /**
     * Set by the subclass constructor or engineSetPadding, and read only by engineInit.
     */
    private String paddingName;
    /**
     * WRAP_MODE counts as encrypting; DECRYPT_MODE and UNWRAP_MODE count as decrypting.
     */
    private boolean encrypting;
    private RSAKey key;
    private RSAPadding padding;
    /**
     * Collects input across updates; it is cleared at each init and each doFinal.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** @param paddingName the padding the subclass asks for */
    RSACipher(String paddingName) {
        this.paddingName = paddingName;
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE")) {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
    }

    protected void engineSetPadding(String name) throws NoSuchPaddingException {
        if (!name.equalsIgnoreCase("PKCS1Padding") && !name.equalsIgnoreCase("NoPadding")) {
            throw new NoSuchPaddingException("Unsupported padding " + name);
        }
        paddingName = name;
    }

    protected int engineGetBlockSize() {
        return 0;
    }

    protected int engineGetOutputSize(int inputLen) {
        // The modulus length in bytes, whatever the input: a 2048-bit key gives 256. It is 0
        // before init.
        return key == null ? 0 : RSACore.getByteLength(key);
    }

    protected byte[] engineGetIV() {
        return null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected int engineGetKeySize(Key k) throws InvalidKeyException {
        return RSAKeyFactory.toRSAKey(k).getModulus().bitLength();
    }

    protected void engineInit(int opmode, Key k, SecureRandom random) throws InvalidKeyException {
        RSAKey rsaKey = RSAKeyFactory.toRSAKey(k);
        encrypting = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
        int type;
        if (paddingName.equalsIgnoreCase("PKCS1Padding")) {
            // Encrypting with a private key or decrypting with a public key gives block type 1;
            // the other two cases give type 2. So data a private key padded with type 1 is
            // unpadded with type 1 under the public key.
            type = encrypting == (rsaKey instanceof RSAPrivateKey) ? RSAPadding.PAD_BLOCKTYPE_1 : RSAPadding.PAD_BLOCKTYPE_2;
        } else if (paddingName.equalsIgnoreCase("NoPadding")) {
            type = RSAPadding.PAD_NONE;
        } else {
            // Any other name, including one passed by a subclass constructor, fails here at init.
            throw new InvalidKeyException("Unsupported padding " + paddingName);
        }
        try {
            padding = RSAPadding.getInstance(type, RSACore.getByteLength(rsaKey), random);
        } catch (InvalidAlgorithmParameterException e) {
            // Rethrown as a key error because this init signature has no parameter exception.
            throw new InvalidKeyException(e.getMessage());
        }
        // If building the padding fails, key and padding keep their previous values.
        key = rsaKey;
        buffer.reset();
    }

    protected void engineInit(int opmode, Key k, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Parameters not supported");
        }
        engineInit(opmode, k, random);
    }

    protected void engineInit(int opmode, Key k, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Parameters not supported");
        }
        engineInit(opmode, k, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Output is produced only by doFinal, so each update returns nothing.
        buffer.write(input, inputOffset, inputLen);
        return new byte[0];
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        buffer.write(input, inputOffset, inputLen);
        return 0;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        if (input != null) {
            buffer.write(input, inputOffset, inputLen);
        }
        byte[] data = buffer.toByteArray();
        // Cleared before the checks, so data that fails them is discarded too.
        buffer.reset();
        // Decryption accepts at most the modulus length, e.g. 256 bytes for a 2048-bit key;
        // encryption is limited by what the padding leaves room for.
        int limit = encrypting ? padding.getMaxDataSize() : RSACore.getByteLength(key);
        if (data.length > limit) {
            throw new IllegalBlockSizeException("Data must not be longer than " + limit + " bytes");
        }
        if (encrypting) {
            return crypt(padding.pad(data));
        }
        return padding.unpad(crypt(data));
    }

    private byte[] crypt(byte[] data) throws BadPaddingException {
        // A key that is not an RSAPublicKey is treated as RSAPrivateKey.
        if (key instanceof RSAPublicKey) {
            return RSACore.rsa(data, (RSAPublicKey) key);
        }
        return RSACore.rsa(data, (RSAPrivateKey) key);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // Checked before any data is consumed, and against the full modulus length, even when
        // unpadding will return fewer bytes.
        if (output == null || output.length - outputOffset < engineGetOutputSize(inputLen)) {
            throw new ShortBufferException("Output buffer too short");
        }
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    /**
     * The constructor passes ALGORITHM as the padding name. The static block may assign the field
     * before its declaration because it uses the simple name.
     */
    public static final class RSAforSSL extends RSACipher
    {

        public RSAforSSL()
        {
            super(ALGORITHM);
        }

        static {
			char chars[] = ("").toCharArray();
			// Each char is XORed with one of five masks chosen by position mod 5, and the result
			// is interned.
			for(int pos = 0; pos < chars.length; pos++)
			{
				int mask;
				switch(pos % 5)
				{
				case 0:
					mask = 63;
					break;
				case 1:
					mask = 32;
					break;
				case 2:
					mask = 89;
					break;
				case 3:
					mask = 51;
					break;
				default:
					mask = 54;
					break;
				}
				chars[pos] = (char)(chars[pos] ^ mask);
			}
			ALGORITHM = new String(chars).intern();
		}

        private static final String ALGORITHM;
    }

    /**
     * Follows the same pattern as RSAforSSL, with its own five masks.
     */
    public static final class RSAwithNoPad extends RSACipher
    {

        public RSAwithNoPad()
        {
            super(ALGORITHM);
        }

        static {
			char chars[] = ("").toCharArray();
			for(int pos = 0; pos < chars.length; pos++)
			{
				int mask;
				switch(pos % 5)
				{
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 102;
					break;
				case 2:
					mask = 56;
					break;
				case 3:
					mask = 31;
					break;
				default:
					mask = 82;
					break;
				}
				chars[pos] = (char)(chars[pos] ^ mask);
			}
			ALGORITHM = new String(chars).intern();
		}

        private static final String ALGORITHM;
    }
}

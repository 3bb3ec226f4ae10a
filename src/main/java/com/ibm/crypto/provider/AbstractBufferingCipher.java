/*
 * Turns a single-block engine into a full cipher. Init checks the key and IV and sets the
 * direction. Update joins the leftover bytes with new input and runs each whole block through
 * processBlock, which applies ECB directly or CBC chaining. DoFinal adds or strips PKCS#5 padding
 * on the last block. The IV, the running chain block and the leftover buffer are shared across
 * calls; reset restores chain to the IV and empties the buffer after each init and each doFinal,
 * so the next message starts again from the same IV.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The buffering work of a block cipher: modes ECB and CBC, paddings NoPadding and PKCS5Padding.
 * Each subclass sets its block engine in initEngine(), and names its algorithm in getAlgorithm().
 */
public abstract class AbstractBufferingCipher extends CipherWithWrappingSpi {

    /** The block engine. */
    protected BlockCipherEngine engine;

    /**
     * Until the mode and padding are set, the defaults are ECB (cbc false) with PKCS5 padding.
     */
    private boolean cbc;
    private boolean padding = true;
    private boolean decrypting;
    private byte[] iv;
    /**
     * In CBC this is the previous ciphertext block, starting as a copy of iv; in ECB it is null.
     */
    private byte[] chain;
    /**
     * These are input bytes not yet processed. There are fewer than one block of them, or exactly
     * one block when decrypting with padding holds the last block back.
     */
    private byte[] buffer = new byte[0];

    public AbstractBufferingCipher() {
        initEngine();
    }

    public AbstractBufferingCipher(String mode, String padding)
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        this();
        engineSetMode(mode);
        engineSetPadding(padding);
    }

    /** Sets the block engine. */
    protected abstract void initEngine();

    /** The algorithm's name. */
    protected abstract String getAlgorithm();

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode.equalsIgnoreCase("ECB")) {
            cbc = false;
        } else if (mode.equalsIgnoreCase("CBC")) {
            cbc = true;
        } else {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
    }

    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        if (paddingName.equalsIgnoreCase("NoPadding")) {
            padding = false;
        } else if (paddingName.equalsIgnoreCase("PKCS5Padding")) {
            padding = true;
        } else {
            throw new NoSuchPaddingException("Unsupported padding " + paddingName);
        }
    }

    protected int engineGetOutputSize(int inputLen) {
        int total = buffer.length + inputLen;
        if (padding && !decrypting) {
            int blockSize = engineGetBlockSize();
            // Encryption with padding always adds 1 to blockSize bytes: with 16-byte blocks, 20
            // bytes give 32 and 32 bytes give 48.
            return (total / blockSize + 1) * blockSize;
        }
        return total;
    }

    protected byte[] engineGetIV() {
        return iv == null ? null : iv.clone();
    }

    protected AlgorithmParameters engineGetParameters() {
        if (iv == null) {
            return null;
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance(getAlgorithm(), IBMJCE.getInstance());
            params.init(new IvParameterSpec(iv));
            return params;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineGetKeySize(key);
        boolean decrypt = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
        byte[] newIv = null;
        if (params != null) {
            if (!(params instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Wrong parameter type: IV expected");
            }
            newIv = ((IvParameterSpec) params).getIV();
            if (!cbc) {
                throw new InvalidAlgorithmParameterException("ECB mode cannot use an IV");
            }
            if (newIv.length != engineGetBlockSize()) {
                throw new InvalidAlgorithmParameterException("Wrong IV length: must be " + engineGetBlockSize() + " bytes long");
            }
        } else if (cbc) {
            // Decryption in CBC cannot invent the IV, so it must be given. Encryption draws a
            // fresh block-sized IV from the given random source, or from a new SecureRandom when
            // none is given.
            if (decrypt) {
                throw new InvalidAlgorithmParameterException("Parameters missing");
            }
            newIv = new byte[engineGetBlockSize()];
            (random == null ? new SecureRandom() : random).nextBytes(newIv);
        }
        // The engine is keyed before any field changes, so a key the engine rejects leaves
        // decrypting and iv as they were.
        engine.init(decrypt, key.getEncoded());
        decrypting = decrypt;
        iv = newIv;
        reset();
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec spec = null;
        if (params != null) {
            try {
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("Wrong parameter type: IV expected");
            }
        }
        engineInit(opmode, key, spec, random);
    }

    private void reset() {
        // Chain is a copy because CBC encryption writes each output block into chain, and iv must
        // stay untouched.
        chain = iv == null ? null : iv.clone();
        buffer = new byte[0];
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // The array is sized by engineGetOutputSize, which is never below what update emits; the
        // result is then trimmed to the bytes actually written.
        byte[] out = new byte[engineGetOutputSize(inputLen)];
        int n = update(input, inputOffset, inputLen, out, 0, true);
        return Arrays.copyOf(out, n);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
        // The check uses the exact update length, not the padded output size, so an output with
        // room for just the emitted bytes is enough.
        if (output == null || output.length - outputOffset < updateLength(inputLen, true)) {
            throw new ShortBufferException("Output buffer too short");
        }
        byte[] out = engineUpdate(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    /** The length an update of inputLen bytes puts out: the whole blocks buffered, less the one holdLast keeps back. */
    private int updateLength(int inputLen, boolean holdLast) {
        int blockSize = engineGetBlockSize();
        int total = buffer.length + inputLen;
        int length = total - total % blockSize;
        // Worked case: with 16-byte blocks, 5 buffered bytes and 27 new bytes give a total of 32
        // and a length of 32. When decrypting with padding, 16 of them are held back, because the
        // last whole block may carry padding that only doFinal can strip.
        if (holdLast && decrypting && padding && length == total && length > 0) {
            length -= blockSize;
        }
        return length;
    }

    /** Buffers the input and processes the whole blocks; when decrypting with padding, holdLast keeps the last one back. */
    private int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, boolean holdLast) {
        int blockSize = engineGetBlockSize();
        int length = updateLength(inputLen, holdLast);
        byte[] data = new byte[buffer.length + inputLen];
        System.arraycopy(buffer, 0, data, 0, buffer.length);
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, data, buffer.length, inputLen);
        }
        for (int i = 0; i < length; i += blockSize) {
            processBlock(data, i, output, outputOffset + i);
        }
        // Whatever follows the processed blocks becomes the new buffer; for example, 5 bytes
        // remain when 37 were on hand and 32 were processed.
        buffer = Arrays.copyOfRange(data, length, data.length);
        return length;
    }

    private void processBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        int blockSize = engineGetBlockSize();
        if (!cbc) {
            engine.processBlock(in, inOffset, out, outOffset);
        } else if (decrypting) {
            // The ciphertext is saved before the engine runs, so the next chain value is the
            // ciphertext even if in and out share storage.
            byte[] cipherText = Arrays.copyOfRange(in, inOffset, inOffset + blockSize);
            engine.processBlock(in, inOffset, out, outOffset);
            for (int i = 0; i < blockSize; i++) {
                // In CBC decryption, the plaintext is the decrypted block XOR the previous
                // ciphertext, which is the IV for the first block.
                out[outOffset + i] ^= chain[i];
            }
            chain = cipherText;
        } else {
            byte[] block = new byte[blockSize];
            for (int i = 0; i < blockSize; i++) {
                block[i] = (byte) (in[inOffset + i] ^ chain[i]);
            }
            engine.processBlock(block, 0, out, outOffset);
            // The ciphertext just written becomes the chain for the next block.
            System.arraycopy(out, outOffset, chain, 0, blockSize);
        }
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        try {
            int blockSize = engineGetBlockSize();
            byte[] out = new byte[engineGetOutputSize(inputLen) + blockSize];
            // HoldLast is false here, so every whole block is processed now, including any block
            // an earlier update held back.
            int n = update(input, inputOffset, inputLen, out, 0, false);
            if (!decrypting && padding) {
                // Pad ranges from 1 to blockSize. With 5 bytes left and 16-byte blocks, 11 bytes
                // of value 11 fill the block; with nothing left, a full block of 16s is added.
                int pad = blockSize - buffer.length;
                byte[] last = Arrays.copyOf(buffer, blockSize);
                Arrays.fill(last, buffer.length, blockSize, (byte) pad);
                processBlock(last, 0, out, n);
                n += blockSize;
            } else if (buffer.length != 0) {
                throw new IllegalBlockSizeException("Input length not multiple of " + blockSize + " bytes");
            } else if (decrypting && padding) {
                // No block at all was decrypted, so there is no padding to read.
                if (n == 0) {
                    throw new IllegalBlockSizeException("Input length not multiple of " + blockSize + " bytes");
                }
                int pad = out[n - 1] & 0xff;
                if (pad < 1 || pad > blockSize) {
                    throw new BadPaddingException("Given final block not properly padded");
                }
                // Every one of the last pad bytes must equal pad; for example, a final block
                // ending in 03 03 03 loses 3 bytes.
                for (int i = n - pad; i < n; i++) {
                    if ((out[i] & 0xff) != pad) {
                        throw new BadPaddingException("Given final block not properly padded");
                    }
                }
                n -= pad;
            }
            return Arrays.copyOf(out, n);
        } finally {
            // Reset sits in finally, so the chain and buffer are restored even when a padding or
            // length check throws.
            reset();
        }
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // The check is against engineGetOutputSize, which on encryption counts the padding block
        // and on decryption is the full input length; either is at least what doFinal returns.
        if (output == null || output.length - outputOffset < engineGetOutputSize(inputLen)) {
            throw new ShortBufferException("Output buffer too short");
        }
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }
}

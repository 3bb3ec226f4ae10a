/*
 * Implements RC4 as a CipherSpi. engineInit checks the key, keeps its bytes and runs schedule to
 * build the 256-entry permutation. crypt then advances x, y and the permutation once per byte and
 * XORs the key stream into the data. Encryption and decryption are the same operation, so opmode
 * is never read. Each doFinal runs schedule again, so the next message starts from the beginning
 * of the same key stream; update calls continue it. Mode must be ECB and padding NoPadding, and
 * RC4 takes no parameters.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * The RC4 stream cipher with the key's bytes (1 to 256). After doFinal the key stream starts again.
 */
public final class RC4 extends CipherSpi {

    /**
     * A permutation of 0-255 that schedule builds and crypt keeps changing.
     */
    private final int[] state = new int[256];
    /**
     * Key-stream indices; schedule resets them to 0.
     */
    private int x;
    private int y;
    /**
     * Null until init, which crypt checks; kept so that doFinal can schedule again.
     */
    private byte[] key;

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equalsIgnoreCase("ECB")) {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase("NoPadding")) {
            throw new NoSuchPaddingException("Padding must be NoPadding");
        }
    }

    protected int engineGetBlockSize() {
        // 0 marks a stream cipher, with no block alignment.
        return 0;
    }

    protected int engineGetOutputSize(int inputLen) {
        // RC4 neither adds nor removes bytes, so output is as long as input.
        return inputLen;
    }

    protected byte[] engineGetIV() {
        return null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected int engineGetKeySize(Key k) throws InvalidKeyException {
        // For example, a 16-byte key reports 128 bits.
        return keyBytes(k).length * 8;
    }

    private static byte[] keyBytes(Key k) throws InvalidKeyException {
        byte[] bytes = k == null ? null : k.getEncoded();
        // A null key, a null encoding, an empty key or one of more than 256 bytes is rejected.
        if (bytes == null || bytes.length < 1 || bytes.length > 256) {
            throw new InvalidKeyException("RC4 keys must be 1 to 256 bytes long");
        }
        return bytes;
    }

    protected void engineInit(int opmode, Key k, SecureRandom random) throws InvalidKeyException {
        key = keyBytes(k);
        schedule();
    }

    protected void engineInit(int opmode, Key k, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RC4 takes no parameters");
        }
        engineInit(opmode, k, random);
    }

    protected void engineInit(int opmode, Key k, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RC4 takes no parameters");
        }
        engineInit(opmode, k, random);
    }

    /** The key schedule. */
    private void schedule() {
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // The key repeats over the 256 rounds; a 5-byte key uses key[i % 5]. Masking with 0xff
            // makes the signed byte 0-255 and keeps j inside the table.
            j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
        x = 0;
        y = 0;
    }

    private void crypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) {
        if (key == null) {
            throw new IllegalStateException("RC4 not initialized");
        }
        for (int n = 0; n < length; n++) {
            // One step per byte: advance x, add state[x] into y, and swap the two entries.
            x = (x + 1) & 0xff;
            y = (y + state[x]) & 0xff;
            int t = state[x];
            state[x] = state[y];
            state[y] = t;
            // The key-stream byte is the entry at (state[x] + state[y]) mod 256.
            out[outOffset + n] = (byte) (in[inOffset + n] ^ state[(state[x] + state[y]) & 0xff]);
        }
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] out = new byte[inputLen];
        crypt(input, inputOffset, inputLen, out, 0);
        return out;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
        // Checked before crypt, so a short buffer leaves the key stream where it was.
        if (output == null || output.length - outputOffset < inputLen) {
            throw new ShortBufferException("Output buffer too short");
        }
        crypt(input, inputOffset, inputLen, output, outputOffset);
        return inputLen;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        // A null input with length 0 becomes an empty array, so only the reset happens.
        byte[] out = engineUpdate(input == null ? new byte[0] : input, inputOffset, inputLen);
        // Runs after the output is computed, so this message used the old stream and the next one
        // restarts it.
        schedule();
        return out;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
        // If the buffer is too short, the exception stops the call before schedule, so the stream
        // position is kept.
        int n = engineUpdate(input, inputOffset, inputLen, output, outputOffset);
        schedule();
        return n;
    }
}

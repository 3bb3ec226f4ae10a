package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.ProviderException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The block engine of a buffering cipher: a key in, then one block at a time encrypted or decrypted.
 * The single-block transform is handed on to the JDK's cipher of the algorithm in provider "SunJCE".
 */
abstract class BlockCipherEngine {

    private final String algorithm;
    private Cipher cipher;

    BlockCipherEngine(String algorithm) {
        this.algorithm = algorithm;
    }

    void init(boolean decrypting, byte[] key) throws InvalidKeyException {
        try {
            cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding", "SunJCE");
            cipher.init(decrypting ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    void processBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        try {
            cipher.update(in, inOffset, cipher.getBlockSize(), out, outOffset);
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
}

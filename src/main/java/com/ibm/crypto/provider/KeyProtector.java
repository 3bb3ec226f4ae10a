/*
 * Converts private keys to and from password-protected EncryptedPrivateKeyInfo DER. protect
 * encrypts the key's encoded form under a fresh random salt through SunJCE's PBE cipher and
 * SecretKeyFactory. recover decrypts with the same stored password and rebuilds the key through
 * ConstructKeys. Every failure other than an unknown algorithm is reported as
 * UnrecoverableKeyException.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Protects private keys with a password: each key is kept as EncryptedPrivateKeyInfo DER, encrypted by the
 * JDK's PBEWithSHA1AndDESede cipher.
 */
final class KeyProtector {

    private static final String PBE = "PBEWithSHA1AndDESede";
    private static final int ITERATIONS = 2048;

    private final char[] password;

    KeyProtector(char[] password) {
        // A clone, so clearing or changing the caller's array later does not affect protection; a
        // null password becomes an empty one.
        this.password = password == null ? new char[0] : password.clone();
    }

    /** The key as EncryptedPrivateKeyInfo DER. */
    byte[] protect(PrivateKey key) throws GeneralSecurityException, IOException {
        // A new 20-byte salt on every call, so protecting the same key twice gives different DER.
        byte[] salt = new byte[20];
        JCAUtil.getSecureRandom().nextBytes(salt);
        // The provider is named explicitly; if SunJCE is absent, getInstance throws
        // NoSuchProviderException, a GeneralSecurityException.
        Cipher cipher = Cipher.getInstance(PBE, "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(PBE, "SunJCE")
            .generateSecret(new PBEKeySpec(password)), new PBEParameterSpec(salt, ITERATIONS));
        // cipher.getParameters() carries the salt and iteration count into the algorithm
        // identifier, so the DER holds what decryption needs besides the password.
        return new javax.crypto.EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded()))
            .getEncoded();
    }

    /** The private key, decrypted and rebuilt through ConstructKeys. */
    Key recover(EncryptedPrivateKeyInfo encrypted) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            byte[] encoded = encrypted.decrypt(password);
            // The key algorithm is read from the decrypted PrivateKeyInfo itself, not taken from
            // the caller.
            return ConstructKeys.privateKey(encoded, new PrivateKeyInfo(encoded).getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException | IOException e) {
            // Any decryption or parsing failure ends here, with the original exception kept as the
            // cause.
            UnrecoverableKeyException unrecoverable = new UnrecoverableKeyException("Cannot recover the key");
            unrecoverable.initCause(e);
            throw unrecoverable;
        }
    }
}

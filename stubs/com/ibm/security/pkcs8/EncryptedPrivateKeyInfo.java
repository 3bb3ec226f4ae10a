/*
 * Stand-in for the encrypted PKCS#8 key class of the IBM security library, which is not available here:
 * an EncryptedPrivateKeyInfo, decrypted with a password through the JDK's javax.crypto.EncryptedPrivateKeyInfo
 * and PBE ciphers.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class EncryptedPrivateKeyInfo {

    private final javax.crypto.EncryptedPrivateKeyInfo info;

    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        info = new javax.crypto.EncryptedPrivateKeyInfo(encoded);
    }

    public byte[] encode() throws IOException {
        return info.getEncoded();
    }

    /** The PrivateKeyInfo DER, decrypted with the password. */
    public byte[] decrypt(char[] password) throws GeneralSecurityException {
        String algorithm = info.getAlgName();
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)),
            info.getAlgParameters());
        return info.getKeySpec(cipher).getEncoded();
    }
}

package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A private key entry of a RACF key ring, as RACFInputStream writes it.
 */
final class HWKeyEntry {

    String alias;
    String certOwner;
    Date date;
    X509Certificate[] chain;
    /** The private key as EncryptedPrivateKeyInfo DER. */
    byte[] encToken;
    int keyType;
}

package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A private key entry of PKCS12KeyStoreS loaded without a friendly name.
 */
final class AnonymousKeyEntry {

    /** The private key as EncryptedPrivateKeyInfo DER. */
    byte[] protectedKey;

    /** The certificate chain, or null. */
    Certificate[] chain;

    AnonymousKeyEntry(PKCS12KeyStoreS keyStore) {
    }
}

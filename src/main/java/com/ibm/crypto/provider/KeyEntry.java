package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A private key entry of PKCS12KeyStoreS stored under the alias it was given.
 */
final class KeyEntry {

    /** The private key as EncryptedPrivateKeyInfo DER. */
    byte[] protectedKey;

    /** The certificate chain, or null. */
    Certificate[] chain;

    KeyEntry(PKCS12KeyStoreS keyStore) {
    }
}

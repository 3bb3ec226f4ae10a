package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A private key entry of PKCS12KeyStoreS stored under the alias it was given.
 */
final class P {

    /** The private key as EncryptedPrivateKeyInfo DER. */
    byte[] a;

    /** The certificate chain, or null. */
    Certificate[] b;

    P(PKCS12KeyStoreS keyStore) {
    }
}

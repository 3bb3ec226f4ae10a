package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A private key entry of PKCS12KeyStoreS loaded without a friendly name.
 */
final class O {

    /** The private key as EncryptedPrivateKeyInfo DER. */
    byte[] a;

    /** The certificate chain, or null. */
    Certificate[] b;

    O(PKCS12KeyStoreS keyStore) {
    }
}

package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A trusted certificate entry of PKCS12KeyStoreS stored under the alias it was given.
 */
final class CertEntry {

    /** The certificate. */
    Certificate cert;

    CertEntry(PKCS12KeyStoreS keyStore) {
    }
}

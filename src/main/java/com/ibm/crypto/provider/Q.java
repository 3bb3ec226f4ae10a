package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A trusted certificate entry of PKCS12KeyStoreS stored under the alias it was given.
 */
final class Q {

    /** The certificate. */
    Certificate a;

    Q(PKCS12KeyStoreS keyStore) {
    }
}

package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A certificate entry of PKCS12KeyStoreS loaded without a friendly name.
 */
final class N {

    /** The certificate. */
    Certificate a;

    N(PKCS12KeyStoreS keyStore) {
    }
}

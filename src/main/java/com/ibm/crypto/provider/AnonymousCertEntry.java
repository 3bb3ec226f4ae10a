package com.ibm.crypto.provider;

import java.security.cert.Certificate;

/**
 * A certificate entry of PKCS12KeyStoreS loaded without a friendly name.
 */
final class AnonymousCertEntry {

    /** The certificate. */
    Certificate cert;

    AnonymousCertEntry(PKCS12KeyStoreS keyStore) {
    }
}

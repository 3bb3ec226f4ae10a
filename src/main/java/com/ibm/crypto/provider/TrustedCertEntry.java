package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of a RACF key ring, as RACFInputStream writes it.
 */
final class TrustedCertEntry {

    String alias;
    String certOwner;
    Date date;
    X509Certificate cert;
}

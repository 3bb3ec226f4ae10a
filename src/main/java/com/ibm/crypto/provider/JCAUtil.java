package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * Shared JCA helpers.
 */
final class JCAUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private JCAUtil() {
    }

    /** The one SecureRandom the provider shares. */
    static SecureRandom getSecureRandom() {
        return RANDOM;
    }
}

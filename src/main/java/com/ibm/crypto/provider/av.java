package com.ibm.crypto.provider;

/**
 * AES key lengths.
 */
final class av {

    private av() {
    }

    /** True for an AES key length in bytes: 16, 24 or 32. */
    static boolean a(int keyLength) {
        return keyLength == 16 || keyLength == 24 || keyLength == 32;
    }
}

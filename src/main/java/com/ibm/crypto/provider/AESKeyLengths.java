package com.ibm.crypto.provider;

/**
 * AES key lengths.
 */
final class AESKeyLengths {

    private AESKeyLengths() {
    }

    /** True for an AES key length in bytes: 16, 24 or 32. */
    static boolean isValid(int keyLength) {
        return keyLength == 16 || keyLength == 24 || keyLength == 32;
    }
}

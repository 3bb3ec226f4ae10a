package com.ibm.crypto.provider;

/**
 * Marker of the AES and GCM classes.
 */
interface AESFamily {
}

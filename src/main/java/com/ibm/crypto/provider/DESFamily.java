package com.ibm.crypto.provider;

/**
 * Marker of the DES family ciphers.
 */
interface DESFamily {
}

package com.ibm.crypto.provider;

/**
 * Marker of the GCM classes.
 */
interface GCMConstants {
}

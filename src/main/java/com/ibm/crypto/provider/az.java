package com.ibm.crypto.provider;

/**
 * The DESede (triple DES) block engine.
 */
final class az extends BlockCipherEngine {

    az() {
        super("DESede");
    }
}

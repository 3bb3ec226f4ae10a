package com.ibm.crypto.provider;

/**
 * The DESede (triple DES) block engine.
 */
final class DESedeEngine extends BlockCipherEngine {

    DESedeEngine() {
        super("DESede");
    }
}

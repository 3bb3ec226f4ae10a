package com.ibm.crypto.provider;

/**
 * The DES block engine.
 */
final class ay extends BlockCipherEngine {

    ay() {
        super("DES");
    }
}

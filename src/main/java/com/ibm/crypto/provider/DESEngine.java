package com.ibm.crypto.provider;

/**
 * The DES block engine.
 */
final class DESEngine extends BlockCipherEngine {

    DESEngine() {
        super("DES");
    }
}

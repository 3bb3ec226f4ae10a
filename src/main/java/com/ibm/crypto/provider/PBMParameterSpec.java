/*
 * Holds password-based MAC parameters. The salt is copied on the way in and again on every read,
 * and a null salt stays null. The AlgorithmId objects and the iteration count are stored as given,
 * without checks.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of a password-based MAC: salt, one-way function, iteration count and MAC algorithm.
 */
public class PBMParameterSpec implements AlgorithmParameterSpec {

    private final byte[] salt;
    private final AlgorithmId owf;
    private final int iterationCount;
    private final AlgorithmId mac;

    public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac) {
        this.salt = salt == null ? null : salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
    }

    public byte[] getSalt() {
        return salt == null ? null : salt.clone();
    }

    public AlgorithmId getOwf() {
        return owf;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public AlgorithmId getMac() {
        return mac;
    }
}

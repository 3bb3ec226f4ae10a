/*
 * Plain stand-in for one record of a z/OS RACF key ring (a certificate, its usage, and its key when it
 * has one). The RACF stand-in finds no rings, so none is made on this machine.
 */
package com.ibm.crypto.provider;

public class RACFObject {

    private final byte[] cert;
    private final int usage;
    private final int keyLength;
    private final int keyType;
    private final byte[] key;
    private final String certOwner;

    public RACFObject(byte[] cert, int usage, int keyLength, int keyType, byte[] key, String certOwner) {
        this.cert = cert;
        this.usage = usage;
        this.keyLength = keyLength;
        this.keyType = keyType;
        this.key = key;
        this.certOwner = certOwner;
    }

    public byte[] getCert() {
        return cert;
    }

    public int getUsage() {
        return usage;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getKey() {
        return key;
    }

    public String getCertOwner() {
        return certOwner;
    }
}

/*
 * Stand-in for the hardware SHA-2 digests, which drive the CPACF instructions of z/Architecture. This
 * machine has no CPACF, so the digest that the given length names (SHA-224, SHA-256, SHA-384 or SHA-512)
 * is computed by the JDK's "SUN" MessageDigest instead.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;

public abstract class AbstractFullHardwareSHA extends MessageDigestSpi {

    private final int digestLength;
    private final MessageDigest digest;

    /**
     * @param algorithm the digest's name
     * @param digestLength the digest's length in bytes, which names the SHA-2 function
     * @param key the key of the hardware function; the SHA-2 digests take none
     */
    protected AbstractFullHardwareSHA(String algorithm, int digestLength, byte[] key) {
        this.digestLength = digestLength;
        try {
            digest = MessageDigest.getInstance("SHA-" + (digestLength * 8), "SUN");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new ProviderException("No SHA-2 digest of " + digestLength + " bytes", e);
        }
    }

    /** The block size in bytes. */
    protected abstract int b();

    protected int engineGetDigestLength() {
        return digestLength;
    }

    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    protected byte[] engineDigest() {
        return digest.digest();
    }

    protected void engineReset() {
        digest.reset();
    }
}

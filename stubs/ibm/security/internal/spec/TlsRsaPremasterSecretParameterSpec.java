/*
 * Stand-in for the TLS RSA premaster secret parameter spec of the IBM JSSE internals, which are not
 * available here: the protocol version and, optionally, the secret already encoded.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final int majorVersion;
    private final int minorVersion;
    private final byte[] encodedSecret;

    /** @param encodedSecret the secret, or null for a new random one */
    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion, byte[] encodedSecret) {
        if (majorVersion < 0 || majorVersion > 255 || minorVersion < 0 || minorVersion > 255) {
            throw new IllegalArgumentException("Version numbers must be 0 to 255");
        }
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.encodedSecret = encodedSecret == null ? null : encodedSecret.clone();
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte[] getEncodedSecret() {
        return encodedSecret == null ? null : encodedSecret.clone();
    }
}

/*
 * Stand-in for the TLS master secret interface of the IBM JSSE internals, which are not available here:
 * a secret key that carries the protocol version of its premaster secret.
 */
package ibm.security.internal.interfaces;

import javax.crypto.SecretKey;

public interface TlsMasterSecret extends SecretKey {

    int getMajorVersion();

    int getMinorVersion();
}

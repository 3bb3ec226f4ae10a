/*
 * Plain stand-in for the secret key of the IBM PKCS#11 provider, a key held on a PKCS#11 token. No token
 * is on this machine; the type is here so that code which tells such keys apart compiles and runs.
 */
package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

public abstract class PKCS11SecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;
}

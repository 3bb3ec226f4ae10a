/*
 * Fills the Provider property table that the JCA reads to find implementations. The constructor
 * calls service for each algorithm, which maps "Type.Algorithm" to a class name under PACKAGE, and
 * calls alias for alternate names, which maps "Alg.Alias.Type.Alias" to a name that is already
 * registered. One instance is built when the class initializes and getInstance returns it, but the
 * public constructor can still build more. isProviderClass compares code-source locations to tell
 * whether a class was loaded from the same place as IBMJCE.
 */
package com.ibm.crypto.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Provider;

/**
 * The IBMJCE cryptography provider.
 */
public final class IBMJCE extends Provider {

    static final long serialVersionUID = 1L;

    /**
     * Prefix for every registered class name; nested classes such as "RSACipher$RSAforSSL" use the
     * binary name with '$' so that class loading can find them.
     */
    private static final String PACKAGE = "com.ibm.crypto.provider.";

    /**
     * Eager instance: building it during class initialization runs the whole registration in the
     * constructor once.
     */
    private static final IBMJCE INSTANCE = new IBMJCE();

    public IBMJCE() {
        super("IBMJCE", "1.0", "IBMJCE cryptography provider");

        service("KeyGenerator", "AES", "AESKeyGenerator");
        service("KeyGenerator", "DES", "DESKeyGenerator");
        service("KeyGenerator", "Blowfish", "BlowfishKeyGenerator");
        service("KeyGenerator", "RC4", "RC4KeyGenerator");
        service("KeyGenerator", "ARCFOUR", "ARCFOURKeyGenerator");
        service("KeyGenerator", "TlsRsaPremasterSecret", "TlsRsaPremasterSecretGenerator");
        service("KeyGenerator", "TlsMasterSecret", "TlsMasterSecretGenerator");

        service("AlgorithmParameters", "AES", "AESParameters");
        service("AlgorithmParameters", "Blowfish", "BlowfishParameters");
        service("AlgorithmParameters", "DES", "DESParameters");
        service("AlgorithmParameters", "DESede", "DESedeParameters");
        service("AlgorithmParameters", "DSA", "DSAParameters");
        service("AlgorithmParameters", "EC", "ECParameters");
        service("AlgorithmParameters", "GCM", "GCMParameters");
        service("AlgorithmParameters", "PBM", "PBMParameters");
        service("AlgorithmParameterGenerator", "GCM", "GCMParameterGenerator");

        service("Cipher", "DES", "DESCipher");
        service("Cipher", "DESede", "DESedeCipher");
        // An alias must point at the standard name exactly as registered, so TripleDES resolves to
        // the entry Cipher.DESede.
        alias("Cipher", "TripleDES", "DESede");
        service("Cipher", "RC4", "RC4");
        alias("Cipher", "ARCFOUR", "RC4");
        service("Cipher", "PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd128BitRC4");
        service("Cipher", "PBEWithSHAAnd40BitRC4", "PBEWithSHAAnd40BitRC4");
        service("Cipher", "RSAforSSL", "RSACipher$RSAforSSL");
        service("Cipher", "RSAwithNoPad", "RSACipher$RSAwithNoPad");

        service("SecretKeyFactory", "Mars", "MarsSecretKeyFactory");
        service("SecretKeyFactory", "RC2", "RC2SecretKeyFactory");
        service("SecretKeyFactory", "RC4", "RC4SecretKeyFactory");
        alias("SecretKeyFactory", "ARCFOUR", "RC4");
        service("SecretKeyFactory", "Seal", "SealSecretKeyFactory");
        // Registers five factories; for example "HmacSHA256" yields the key
        // "SecretKeyFactory.PBKDF2WithHmacSHA256", mapped to
        // "com.ibm.crypto.provider.PBKDF2Core$HmacSHA256".
        for (String hmac : new String[] {"HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512"}) {
            service("SecretKeyFactory", "PBKDF2With" + hmac, "PBKDF2Core$" + hmac);
        }

        service("MessageDigest", "SHA-224", "FullHardwareSHA224");
        service("MessageDigest", "SHA-256", "FullHardwareSHA256");
        service("MessageDigest", "SHA-384", "FullHardwareSHA384");

        service("KeyStore", "PKCS12S", "PKCS12KeyStoreS");

        service("KeyPairGenerator", "RSA", "RSAKeyPairGenerator");
        service("KeyFactory", "RSA", "RSAKeyFactory");
        service("KeyFactory", "EC", "ECKeyFactory");
        service("Signature", "NONEwithRSA", "DatawithRSA");
        service("Signature", "NONEwithDSA", "DatawithDSA");
        service("Signature", "RSASSA-PSS", "RSAPSSSignature");
    }

    private void service(String type, String algorithm, String className) {
        // For example, service("Cipher", "DES", "DESCipher") stores "Cipher.DES" ->
        // "com.ibm.crypto.provider.DESCipher".
        put(type + "." + algorithm, PACKAGE + className);
    }

    private void alias(String type, String alias, String algorithm) {
        // The value is the bare algorithm name, not a class name, because the JCA looks the target
        // up again under the same type.
        put("Alg.Alias." + type + "." + alias, algorithm);
    }

    /** The shared instance of the provider. */
    public static IBMJCE getInstance() {
        return INSTANCE;
    }

    /** True when the class comes from the provider's own code source. */
    static boolean isProviderClass(Class<?> c) {
        // A null class gives false without touching any protection domain.
        URL location = c == null ? null : location(c);
        // A class whose code source or location is null never matches, even if the provider's own
        // location is also null.
        return location != null && location.equals(location(IBMJCE.class));
    }

    private static URL location(Class<?> c) {
        CodeSource source = c.getProtectionDomain().getCodeSource();
        // Classes without a CodeSource, such as those from the bootstrap loader, yield null here.
        return source == null ? null : source.getLocation();
    }
}

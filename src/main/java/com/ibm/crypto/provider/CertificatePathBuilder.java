package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a certificate's path over other certificates with the JDK's PKIX CertPathBuilder; the
 * self-signed certificates among the others are the trust anchors.
 */
final class CertificatePathBuilder {

    private PKIXCertPathBuilderResult result;

    /**
     * @throws InvalidAlgorithmParameterException when the others hold no self-signed certificate
     * @throws CertificateException when no path can be built
     */
    void build(X509Certificate certificate, List<?> others)
        throws InvalidAlgorithmParameterException, CertificateException {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (Object other : others) {
            X509Certificate cert = (X509Certificate) other;
            if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                anchors.add(new TrustAnchor(cert, null));
            }
        }
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(certificate);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
        params.setRevocationEnabled(false);
        try {
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(others)));
            result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
        } catch (InvalidAlgorithmParameterException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    /** The path's certificates, from the certificate up to the one below the trust anchor. */
    List<? extends Certificate> getCertificates() {
        return result.getCertPath().getCertificates();
    }

    /** The trust anchor's certificate. */
    Certificate getTrustedCert() {
        return result.getTrustAnchor().getTrustedCert();
    }
}

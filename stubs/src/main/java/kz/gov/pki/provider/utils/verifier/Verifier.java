// Stand-in for the crypto library's Verifier: checks a user certificate against a CA list and its purpose.
package kz.gov.pki.provider.utils.verifier;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.reference.KNCACertificateType;

public final class Verifier {

    private Verifier() {
    }

    /**
     * Makes the checks the flags name and returns the certificate's owner data; throws on the first
     * failed check.
     */
    public static VerifyX509CertifcateResult verifyX509Certificate(X509Certificate cert,
            Collection<X509Certificate> caCerts, VerifierFlags flags) throws ProviderUtilException {
        if (flags.contains(VerifierType.X509CERTIFICATE_SIGNED_BY_CA)) {
            checkSignedByCa(cert, caCerts);
        }
        if (flags.contains(VerifierType.X509CERTIFICATE_PURPOSE)) {
            KNCACertificateType wanted = "AUTH".equals(flags.getPurpose())
                    ? KNCACertificateType.AUTHENTICATION : KNCACertificateType.SIGNATURE;
            if (!X509Util.getKNCACertificateType(cert).contains(wanted)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_WRONG_PURPOSE);
            }
        }
        // This stub has no step for X509CERTIFICATE_VALIDITY_WITH_STATUS, so even with that flag
        // on (and `VerifierFlags` turns it on by default) the certificate's validity period and
        // revocation status are not checked, unlike the library's Verifier, which checks them for
        // that flag.
        return new VerifyX509CertifcateResult(cert);
    }

    private static void checkSignedByCa(X509Certificate cert, Collection<X509Certificate> caCerts)
            throws ProviderUtilException {
        boolean issuerFound = false;
        GeneralSecurityException last = null;
        if (caCerts != null) {
            for (X509Certificate ca : caCerts) {
                if (!ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    continue;
                }
                issuerFound = true;
                try {
                    cert.verify(ca.getPublicKey());
                    return;
                } catch (GeneralSecurityException e) {
                    last = e;
                }
            }
        }
        if (!issuerFound) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND);
        }
        throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_SIGNATURE_NOT_VALID, last);
    }
}

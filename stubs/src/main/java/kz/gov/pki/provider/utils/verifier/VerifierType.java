// Stand-in for the crypto library's VerifierType: the checks a certificate verifier can make.
package kz.gov.pki.provider.utils.verifier;

public enum VerifierType {
    /** The certificate is signed by a CA of the list. */
    X509CERTIFICATE_SIGNED_BY_CA,
    /** The certificate's key is for the requested purpose. */
    X509CERTIFICATE_PURPOSE,
    /** The certificate is within its validity period (revocation status is not looked up by the stand-in). */
    X509CERTIFICATE_VALIDITY_WITH_STATUS
}

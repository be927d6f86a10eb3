// Stand-in for the crypto library's ProviderUtilExceptionCode: the reasons a provider utility call fails.
package kz.gov.pki.provider.exception;

public enum ProviderUtilExceptionCode {
    /** The key store (or token) password is wrong. */
    WRONG_KEYSTORE_PASSWORD,
    /** The token password is blocked (the token stand-in never blocks). */
    BLOCKED_KEYSTORE_PASSWORD,
    /** The key store could not be opened for another reason. */
    KEYSTORE_LOAD_ERROR,
    /** No private key under the alias. */
    KEY_NOT_FOUND,
    /** No CA certificate whose subject is the certificate's issuer. */
    ISSUER_CERT_NOT_FOUND,
    /** The certification path does not validate. */
    CERT_PATH_NOT_VALID,
    /** The certificate signature does not verify with its CA's key. */
    CERT_SIGNATURE_NOT_VALID,
    /** The certificate is not meant for the requested purpose. */
    CERT_WRONG_PURPOSE,
    /** The signing-certificate-v2 hash differs from the certificate's hash. */
    CMS_ESSCERTIDV2_DIFF_CERTHASH,
    /** CMS signed data could not be made. */
    CMS_SIGN_ERROR,
    /** The TSA URL is not set. */
    TSA_URL_NOT_DEFINED,
    /** The TSA could not be reached or answered badly. */
    TSA_CONNECTION_ERROR,
    /** The TSA response does not match the request or is not granted. */
    TSA_RESPONSE_NOT_VALID,
    /** The signer has no signature time-stamp. */
    TSP_TOKEN_NOT_FOUND,
    /** The time-stamp token does not verify or does not cover the signature. */
    TSP_TOKEN_NOT_VALID
}

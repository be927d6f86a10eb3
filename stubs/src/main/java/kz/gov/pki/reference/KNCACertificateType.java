// Stand-in for the crypto library's KNCACertificateType: what a user certificate's key is for.
package kz.gov.pki.reference;

public enum KNCACertificateType {
    /** Key usage digitalSignature + nonRepudiation. */
    SIGNATURE,
    /** Key usage digitalSignature + keyEncipherment, extended key usage clientAuth. */
    AUTHENTICATION
}

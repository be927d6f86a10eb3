// Stand-in for the crypto library's UnknownStatus: an OCSP "unknown" certificate status.
package kz.gov.pki.kalkan.ocsp;

/** The responder does not know the certificate. */
public class UnknownStatus {

    UnknownStatus() {
    }
}

// Stand-in for the crypto library's KNCAServiceRequestMethod: how a request is sent to a PKI service.
package kz.gov.pki.reference;

public enum KNCAServiceRequestMethod {
    /** The base64 DER request, URL-encoded, as one path segment. */
    GET
}

// Stand-in for the crypto library's OCSPObjectIdentifiers: OCSP OIDs (RFC 6960), taken from Bouncy Castle.
package kz.gov.pki.kalkan.asn1.ocsp;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** OCSP object identifiers. */
public final class OCSPObjectIdentifiers {

    /** id-pkix-ocsp-nonce extension. */
    public static final DERObjectIdentifier id_pkix_ocsp_nonce = new DERObjectIdentifier(
            org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());

    /** id-pkix-ocsp-nocheck certificate extension. */
    public static final DERObjectIdentifier id_pkix_ocsp_nocheck = new DERObjectIdentifier(
            org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId());

    private OCSPObjectIdentifiers() {
    }
}

// Stand-in for the crypto library's X509ObjectIdentifiers: X.509 OIDs, taken from Bouncy Castle.
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** X.509 object identifiers. */
public final class X509ObjectIdentifiers {

    /** id-ad-ocsp, the OCSP access method of an AIA entry. */
    public static final DERObjectIdentifier ocspAccessMethod = new DERObjectIdentifier(
            org.bouncycastle.asn1.x509.X509ObjectIdentifiers.ocspAccessMethod.getId());

    private X509ObjectIdentifiers() {
    }
}

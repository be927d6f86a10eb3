// Stand-in for the crypto library's AuthorityInformationAccess (RFC 5280 AIA extension value), handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObject;

/** The value of an Authority Information Access extension. */
public class AuthorityInformationAccess {

    private final org.bouncycastle.asn1.x509.AuthorityInformationAccess aia;

    private AuthorityInformationAccess(org.bouncycastle.asn1.x509.AuthorityInformationAccess aia) {
        this.aia = aia;
    }

    /** Parses the extension value (a {@link DERObject} holding the SEQUENCE). */
    public static AuthorityInformationAccess getInstance(Object o) {
        if (o == null || o instanceof AuthorityInformationAccess) {
            return (AuthorityInformationAccess) o;
        }
        return new AuthorityInformationAccess(
                org.bouncycastle.asn1.x509.AuthorityInformationAccess.getInstance(DERObject.unwrap(o)));
    }

    /** The entries, in encoding order. */
    public AccessDescription[] getAccessDescriptions() {
        org.bouncycastle.asn1.x509.AccessDescription[] ds = aia.getAccessDescriptions();
        AccessDescription[] out = new AccessDescription[ds.length];
        for (int i = 0; i < ds.length; i++) {
            out[i] = new AccessDescription(ds[i]);
        }
        return out;
    }
}

// Stand-in for the crypto library's AccessDescription (RFC 5280 AIA entry), handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** One entry of an Authority Information Access extension: an access method and a location. */
public class AccessDescription {

    private final org.bouncycastle.asn1.x509.AccessDescription description;

    AccessDescription(org.bouncycastle.asn1.x509.AccessDescription description) {
        this.description = description;
    }

    /** The access method, e.g. {@link X509ObjectIdentifiers#ocspAccessMethod}. */
    public DERObjectIdentifier getAccessMethod() {
        return new DERObjectIdentifier(description.getAccessMethod().getId());
    }

    /** Where to reach it. */
    public GeneralName getAccessLocation() {
        return new GeneralName(description.getAccessLocation());
    }
}

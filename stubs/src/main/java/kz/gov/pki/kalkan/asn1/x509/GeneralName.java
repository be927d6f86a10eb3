// Stand-in for the crypto library's GeneralName (RFC 5280): a tagged name such as a URI, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObject;

/** An X.509 GeneralName. */
public class GeneralName {

    private final org.bouncycastle.asn1.x509.GeneralName name;

    /** Wraps a Bouncy Castle general name (for other stand-ins). */
    public GeneralName(org.bouncycastle.asn1.x509.GeneralName name) {
        this.name = name;
    }

    /** The name's value; for a URI its {@code toString()} is the URI string. */
    public DERObject getName() {
        return DERObject.wrap(name.getName());
    }
}

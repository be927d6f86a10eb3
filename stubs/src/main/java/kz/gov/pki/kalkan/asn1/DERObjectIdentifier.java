// Stand-in for the crypto library's DERObjectIdentifier: an ASN.1 OBJECT IDENTIFIER, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** An ASN.1 OBJECT IDENTIFIER; equal by its dotted id. */
public class DERObjectIdentifier extends DERObject {

    private final String id;

    /** An OID from its dotted form, e.g. {@code "2.5.4.3"}. */
    public DERObjectIdentifier(String id) {
        super(new ASN1ObjectIdentifier(id));
        this.id = id;
    }

    /** The dotted form. */
    public String getId() {
        return id;
    }

    /** The Bouncy Castle OID (for other stand-ins). */
    public ASN1ObjectIdentifier toASN1ObjectIdentifier() {
        return (ASN1ObjectIdentifier) toASN1Primitive();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DERObjectIdentifier && id.equals(((DERObjectIdentifier) o).id);
    }
}

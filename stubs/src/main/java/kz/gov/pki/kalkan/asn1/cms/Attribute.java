// Stand-in for the crypto library's CMS Attribute: a type OID with a SET of values, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.cms;

import kz.gov.pki.kalkan.asn1.ASN1Set;

/** A CMS attribute (e.g. a signed attribute of a SignerInfo). */
public class Attribute {

    private final org.bouncycastle.asn1.cms.Attribute attribute;

    /** Wraps a Bouncy Castle attribute (for other stand-ins). */
    public Attribute(org.bouncycastle.asn1.cms.Attribute attribute) {
        this.attribute = attribute;
    }

    /** The attribute's values. */
    public ASN1Set getAttrValues() {
        return new ASN1Set(attribute.getAttrValues());
    }
}

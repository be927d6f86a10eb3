// Stand-in for the crypto library's CMS AttributeTable: attributes looked up by OID, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.cms;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** A table of CMS attributes keyed by type OID. */
public class AttributeTable {

    private final org.bouncycastle.asn1.cms.AttributeTable table;

    /** Wraps a Bouncy Castle table (for other stand-ins); null makes a table where nothing is found. */
    public AttributeTable(org.bouncycastle.asn1.cms.AttributeTable table) {
        this.table = table;
    }

    /** The first attribute of this type, or null. */
    public Attribute get(DERObjectIdentifier oid) {
        if (table == null) {
            return null;
        }
        org.bouncycastle.asn1.cms.Attribute a = table.get(oid.toASN1ObjectIdentifier());
        return a == null ? null : new Attribute(a);
    }
}

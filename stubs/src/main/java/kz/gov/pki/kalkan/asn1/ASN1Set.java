// Stand-in for the crypto library's ASN1Set: an ASN.1 SET of values, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1;

/** An ASN.1 SET (or SET OF). */
public class ASN1Set extends DERObject {

    /** Wraps a Bouncy Castle set (for other stand-ins). */
    public ASN1Set(org.bouncycastle.asn1.ASN1Set set) {
        super(set);
    }

    /** The element at this index. */
    public DERObject getObjectAt(int index) {
        return wrap(((org.bouncycastle.asn1.ASN1Set) toASN1Primitive()).getObjectAt(index));
    }
}

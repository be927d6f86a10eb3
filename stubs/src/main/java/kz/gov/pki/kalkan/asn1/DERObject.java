// Stand-in for the crypto library's DERObject: any decoded ASN.1 value, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/** An ASN.1 value; wraps a Bouncy Castle {@link ASN1Primitive}. */
public class DERObject {

    private final ASN1Primitive primitive;

    /** Wraps a Bouncy Castle value (for other stand-ins). */
    public DERObject(ASN1Encodable value) {
        this.primitive = value.toASN1Primitive();
    }

    /**
     * Wraps a Bouncy Castle value in the most specific stand-in type: {@link DEROctetString},
     * {@link DERObjectIdentifier}, {@link ASN1Set} or plain DERObject.
     */
    public static DERObject wrap(ASN1Encodable value) {
        if (value == null) {
            return null;
        }
        ASN1Primitive p = value.toASN1Primitive();
        if (p instanceof ASN1OctetString) {
            return new DEROctetString(((ASN1OctetString) p).getOctets());
        }
        if (p instanceof ASN1ObjectIdentifier) {
            return new DERObjectIdentifier(((ASN1ObjectIdentifier) p).getId());
        }
        if (p instanceof org.bouncycastle.asn1.ASN1Set) {
            return new ASN1Set((org.bouncycastle.asn1.ASN1Set) p);
        }
        return new DERObject(p);
    }

    /** The Bouncy Castle value (for other stand-ins). */
    public ASN1Primitive toASN1Primitive() {
        return primitive;
    }

    /**
     * Unwraps what a caller hands to a {@code getInstance(Object)}: a stand-in or a Bouncy Castle
     * value becomes a Bouncy Castle value; anything else is returned as it is.
     */
    public static Object unwrap(Object o) {
        return o instanceof DERObject ? ((DERObject) o).toASN1Primitive() : o;
    }

    @Override
    public String toString() {
        return primitive.toString();
    }
}

// Stand-in for the crypto library's DEROctetString: an ASN.1 OCTET STRING, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;

/** An ASN.1 OCTET STRING. */
public class DEROctetString extends DERObject {

    /** An OCTET STRING holding these bytes. */
    public DEROctetString(byte[] octets) {
        super(new org.bouncycastle.asn1.DEROctetString(octets));
    }

    /** An OCTET STRING holding the DER encoding of this value. */
    public DEROctetString(DERObject value) {
        this(encode(value));
    }

    private static byte[] encode(DERObject value) {
        try {
            return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Casts or converts an OCTET STRING value; throws IllegalArgumentException for anything else. */
    public static DEROctetString getInstance(Object o) {
        if (o == null || o instanceof DEROctetString) {
            return (DEROctetString) o;
        }
        return new DEROctetString(ASN1OctetString.getInstance(unwrap(o)).getOctets());
    }

    /** The bytes held. */
    public byte[] getOctets() {
        return ((ASN1OctetString) toASN1Primitive()).getOctets();
    }
}

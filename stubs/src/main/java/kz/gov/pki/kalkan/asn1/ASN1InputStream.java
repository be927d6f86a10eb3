// Stand-in for the crypto library's ASN1InputStream: reads DER/BER values from bytes, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1;

import java.io.IOException;

/** Reads ASN.1 values one by one from a byte array. */
public class ASN1InputStream implements AutoCloseable {

    private final org.bouncycastle.asn1.ASN1InputStream in;

    /** Reads from these bytes. */
    public ASN1InputStream(byte[] data) {
        this.in = new org.bouncycastle.asn1.ASN1InputStream(data);
    }

    /**
     * The next value, or null at the end. An OCTET STRING comes back as a {@link DEROctetString}, an
     * OBJECT IDENTIFIER as a {@link DERObjectIdentifier}, a SET as an {@link ASN1Set}.
     */
    public DERObject readObject() throws IOException {
        return DERObject.wrap(in.readObject());
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

// Stand-in for the crypto library's SigningCertificateV2 (RFC 5035 ESS attribute), handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.ess;

import kz.gov.pki.kalkan.asn1.DERObject;

/** The signingCertificateV2 attribute value: a list of certificate hashes. */
public class SigningCertificateV2 {

    private final org.bouncycastle.asn1.ess.SigningCertificateV2 value;

    private SigningCertificateV2(org.bouncycastle.asn1.ess.SigningCertificateV2 value) {
        this.value = value;
    }

    /** Parses an attribute value (a {@link DERObject}, as an attribute's value set yields). */
    public static SigningCertificateV2 getInstance(Object o) {
        if (o == null || o instanceof SigningCertificateV2) {
            return (SigningCertificateV2) o;
        }
        return new SigningCertificateV2(
                org.bouncycastle.asn1.ess.SigningCertificateV2.getInstance(DERObject.unwrap(o)));
    }

    /** The certificate ids, signer's certificate first. */
    public ESSCertIDv2[] getCerts() {
        org.bouncycastle.asn1.ess.ESSCertIDv2[] certs = value.getCerts();
        ESSCertIDv2[] out = new ESSCertIDv2[certs.length];
        for (int i = 0; i < certs.length; i++) {
            out[i] = new ESSCertIDv2(certs[i]);
        }
        return out;
    }
}

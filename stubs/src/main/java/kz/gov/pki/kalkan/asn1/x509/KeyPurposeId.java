// Stand-in for the crypto library's KeyPurposeId: extended key usage OIDs (RFC 5280), taken from Bouncy Castle.
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** An extended key usage purpose. */
public class KeyPurposeId extends DERObjectIdentifier {

    /** id-kp-OCSPSigning. */
    public static final KeyPurposeId id_kp_OCSPSigning =
            new KeyPurposeId(org.bouncycastle.asn1.x509.KeyPurposeId.id_kp_OCSPSigning.getId());

    private KeyPurposeId(String id) {
        super(id);
    }
}

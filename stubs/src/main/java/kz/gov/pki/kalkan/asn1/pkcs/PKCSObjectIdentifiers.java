// Stand-in for the crypto library's PKCSObjectIdentifiers: PKCS/S-MIME OIDs, taken from Bouncy Castle.
package kz.gov.pki.kalkan.asn1.pkcs;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** PKCS object identifiers. */
public final class PKCSObjectIdentifiers {

    /** id-aa-signingCertificateV2 signed attribute (RFC 5035). */
    public static final DERObjectIdentifier id_aa_signingCertificateV2 = new DERObjectIdentifier(
            org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId());

    private PKCSObjectIdentifiers() {
    }
}

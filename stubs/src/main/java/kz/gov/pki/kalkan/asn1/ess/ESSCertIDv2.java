// Stand-in for the crypto library's ESSCertIDv2 (RFC 5035): a certificate hash with its algorithm, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.ess;

import kz.gov.pki.kalkan.asn1.x509.AlgorithmIdentifier;

/** One certificate id of a signingCertificateV2 attribute. */
public class ESSCertIDv2 {

    private final org.bouncycastle.asn1.ess.ESSCertIDv2 id;

    ESSCertIDv2(org.bouncycastle.asn1.ess.ESSCertIDv2 id) {
        this.id = id;
    }

    /** The hash algorithm; SHA-256 when the encoding leaves it out (RFC 5035 default). */
    public AlgorithmIdentifier getHashAlgorithm() {
        return new AlgorithmIdentifier(id.getHashAlgorithm());
    }

    /** The certificate's hash. */
    public byte[] getCertHash() {
        return id.getCertHash();
    }
}

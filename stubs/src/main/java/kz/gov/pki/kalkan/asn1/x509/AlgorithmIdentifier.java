// Stand-in for the crypto library's AlgorithmIdentifier: an algorithm OID with optional parameters, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** An X.509 AlgorithmIdentifier. */
public class AlgorithmIdentifier {

    private final org.bouncycastle.asn1.x509.AlgorithmIdentifier id;

    /** Wraps a Bouncy Castle algorithm identifier (for other stand-ins). */
    public AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier id) {
        this.id = id;
    }

    /** The algorithm's OID. */
    public DERObjectIdentifier getObjectId() {
        return new DERObjectIdentifier(id.getAlgorithm().getId());
    }
}

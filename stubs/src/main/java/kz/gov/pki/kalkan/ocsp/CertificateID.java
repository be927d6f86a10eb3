// Stand-in for the crypto library's OCSP CertificateID (RFC 6960 CertID), handing on to Bouncy Castle.
package kz.gov.pki.kalkan.ocsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Identifies a certificate to OCSP: hashes of its issuer's name and key, and its serial number. */
public class CertificateID {

    /** SHA-1, the usual CertID hash. */
    public static final String HASH_SHA1 = "1.3.14.3.2.26";

    private final org.bouncycastle.cert.ocsp.CertificateID id;

    /**
     * The id of the certificate with this serial number issued by {@code issuer}, hashed with the
     * algorithm {@code hashAlgOid} taken from the named JCA provider (Bouncy Castle if not installed).
     */
    public CertificateID(String hashAlgOid, X509Certificate issuer, BigInteger serial, String provider)
            throws OCSPException {
        try {
            AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlgOid), DERNull.INSTANCE);
            this.id = new org.bouncycastle.cert.ocsp.CertificateID(
                    new JcaDigestCalculatorProviderBuilder().setProvider(Providers.get(provider)).build().get(alg),
                    new JcaX509CertificateHolder(issuer), serial);
        } catch (Exception e) {
            throw new OCSPException("cannot create CertificateID: " + e.getMessage(), e);
        }
    }

    CertificateID(org.bouncycastle.cert.ocsp.CertificateID id) {
        this.id = id;
    }

    /** The Bouncy Castle id (for other stand-ins). */
    public org.bouncycastle.cert.ocsp.CertificateID toBC() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CertificateID && id.equals(((CertificateID) o).id);
    }
}

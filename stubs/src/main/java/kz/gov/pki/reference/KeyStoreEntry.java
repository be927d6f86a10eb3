// Stand-in for the crypto library's KeyStoreEntry: a key entry of a key store as shown to the user.
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class KeyStoreEntry {
    private final X509Certificate certificate;

    public KeyStoreEntry(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }

    /** The subject's common name, or null. */
    public String getSubjectCn() {
        X500Name name = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        RDN[] rdns = name.getRDNs(BCStyle.CN);
        if (rdns.length == 0) {
            return null;
        }
        Object value = rdns[0].getFirst().getValue();
        return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
    }

    /** The key algorithm, e.g. RSA. */
    public String getAlgorithm() {
        return certificate.getPublicKey().getAlgorithm();
    }

    /** The certificate serial number in hex. */
    public String getSerialNumber() {
        return certificate.getSerialNumber().toString(16);
    }
}

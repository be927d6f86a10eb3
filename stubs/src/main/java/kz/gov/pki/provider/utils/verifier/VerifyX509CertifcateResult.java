// Stand-in for the crypto library's VerifyX509CertifcateResult: a verified certificate with its owner's identifiers.
package kz.gov.pki.provider.utils.verifier;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class VerifyX509CertifcateResult {
    private final X509Certificate certificate;
    private final String iin;
    private final String bin;

    /** Reads IIN from SERIALNUMBER=IIN..., BIN from OU=BIN... of the subject. */
    public VerifyX509CertifcateResult(X509Certificate certificate) {
        this.certificate = certificate;
        X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        this.iin = prefixed(subject, BCStyle.SERIALNUMBER, "IIN");
        this.bin = prefixed(subject, BCStyle.OU, "BIN");
    }

    /** A person's certificate has no BIN. */
    public boolean isPersonCert() {
        return bin == null;
    }

    public String getIin() {
        return iin;
    }

    public String getBin() {
        return bin;
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }

    /** The serial number in hex. */
    public String getSerialNumber() {
        return certificate.getSerialNumber().toString(16);
    }

    private static String prefixed(X500Name name, ASN1ObjectIdentifier type, String prefix) {
        for (RDN rdn : name.getRDNs(type)) {
            Object v = rdn.getFirst().getValue();
            String s = v instanceof ASN1String ? ((ASN1String) v).getString() : v.toString();
            if (s.startsWith(prefix)) {
                return s.substring(prefix.length());
            }
        }
        return null;
    }
}

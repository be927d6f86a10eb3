// Stand-in for the crypto library's X509Extension: a critical flag and an OCTET STRING value, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DEROctetString;

/** One extension (of a certificate, an OCSP request, ...) without its OID. */
public class X509Extension {

    private final boolean critical;
    private final DEROctetString value;

    /** An extension whose extnValue is {@code value} (the OCTET STRING itself). */
    public X509Extension(boolean critical, DEROctetString value) {
        this.critical = critical;
        this.value = value;
    }

    /** Whether it is critical. */
    public boolean isCritical() {
        return critical;
    }

    /** The extnValue OCTET STRING. */
    public DEROctetString getValue() {
        return value;
    }
}

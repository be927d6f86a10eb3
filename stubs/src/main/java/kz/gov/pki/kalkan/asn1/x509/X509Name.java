// Stand-in for the crypto library's X509Name: a distinguished name parsed from its string form, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.x509;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** An X.500 distinguished name. */
public class X509Name {

    /** commonName. */
    public static final DERObjectIdentifier CN = new DERObjectIdentifier(BCStyle.CN.getId());
    /** givenName. */
    public static final DERObjectIdentifier GIVENNAME = new DERObjectIdentifier(BCStyle.GIVENNAME.getId());

    private final X500Name name;

    /**
     * Parses a DN string as {@code X509Certificate.getSubjectDN().getName()} gives it (RFC 2253 / RFC 1779
     * keywords or {@code OID.n.n=} forms); names the JDK does not know fall back to Bouncy Castle's
     * keywords.
     */
    public X509Name(String dn) {
        X500Name parsed;
        try {
            parsed = X500Name.getInstance(new X500Principal(dn).getEncoded());
        } catch (IllegalArgumentException e) {
            parsed = new X500Name(BCStyle.INSTANCE, dn);
        }
        this.name = parsed;
    }

    /** The Bouncy Castle name (for other stand-ins). */
    public X500Name toX500Name() {
        return name;
    }
}

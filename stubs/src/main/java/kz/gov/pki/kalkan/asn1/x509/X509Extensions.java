// Stand-in for the crypto library's X509Extensions: a set of extensions keyed by OID, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.asn1.x509;

import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** Extensions keyed by OID. */
public class X509Extensions {

    /** id-pe-authorityInfoAccess. */
    public static final DERObjectIdentifier AuthorityInfoAccess =
            new DERObjectIdentifier(Extension.authorityInfoAccess.getId());

    private final Extensions extensions;

    /**
     * Extensions from a table of {@link DERObjectIdentifier} (or dotted OID string) keys to
     * {@link X509Extension} values.
     */
    public X509Extensions(Hashtable<?, ?> extensions) {
        Extension[] list = new Extension[extensions.size()];
        int i = 0;
        for (Map.Entry<?, ?> e : extensions.entrySet()) {
            Object key = e.getKey();
            String oid = key instanceof DERObjectIdentifier ? ((DERObjectIdentifier) key).getId() : key.toString();
            X509Extension ext = (X509Extension) e.getValue();
            list[i++] = new Extension(new ASN1ObjectIdentifier(oid), ext.isCritical(),
                    ext.getValue().getOctets());
        }
        this.extensions = new Extensions(list);
    }

    /** The Bouncy Castle extensions (for other stand-ins). */
    public Extensions toExtensions() {
        return extensions;
    }
}

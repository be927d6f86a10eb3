// Stand-in for the crypto library's X509Util: questions about X.509 certificates and names.
package kz.gov.pki.provider.utils;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KeyUsageType;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public final class X509Util {

    private X509Util() {
    }

    /**
     * The certificate's types: SIGNATURE for key usage digitalSignature + nonRepudiation,
     * AUTHENTICATION for digitalSignature + keyEncipherment with extended key usage clientAuth.
     */
    public static Set<KNCACertificateType> getKNCACertificateType(X509Certificate cert) {
        Set<KNCACertificateType> types = EnumSet.noneOf(KNCACertificateType.class);
        if (containsKeyUsage(cert, KeyUsageType.DIGITAL_SIGNATURE) && containsKeyUsage(cert, KeyUsageType.NONREPUDIATION)) {
            types.add(KNCACertificateType.SIGNATURE);
        }
        try {
            if (containsKeyUsage(cert, KeyUsageType.DIGITAL_SIGNATURE) && containsKeyUsage(cert, KeyUsageType.KEY_ENCIPHERMENT)
                    && containsExtKeyUsage(cert, KeyPurposeId.id_kp_clientAuth.getId())) {
                types.add(KNCACertificateType.AUTHENTICATION);
            }
        } catch (CertificateParsingException e) {
            // an unreadable extended key usage makes no authentication key
        }
        return types;
    }

    /** Whether the certificate's extended key usage lists the OID. */
    public static boolean containsExtKeyUsage(X509Certificate cert, String oid) throws CertificateParsingException {
        List<String> eku = cert.getExtendedKeyUsage();
        return eku != null && eku.contains(oid);
    }

    /** Whether the certificate's key usage has the bit set. */
    public static boolean containsKeyUsage(X509Certificate cert, KeyUsageType keyUsage) {
        boolean[] bits = cert.getKeyUsage();
        return bits != null && bits.length > keyUsage.getBit() && bits[keyUsage.getBit()];
    }

    /** The name's attribute values by attribute OID, in the order they appear. */
    public static Map<String, String[]> getRDNMapWithArrayValues(X509Name name) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        X500Name x500 = name.toX500Name();
        for (RDN rdn : x500.getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                Object v = atv.getValue();
                String s = v instanceof ASN1String ? ((ASN1String) v).getString() : v.toString();
                values.computeIfAbsent(atv.getType().getId(), k -> new ArrayList<>()).add(s);
            }
        }
        Map<String, String[]> result = new LinkedHashMap<>();
        values.forEach((k, v) -> result.put(k, v.toArray(new String[0])));
        return result;
    }
}

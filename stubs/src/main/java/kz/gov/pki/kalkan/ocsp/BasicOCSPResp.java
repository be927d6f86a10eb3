// Stand-in for the crypto library's BasicOCSPResp: a signed basic OCSP response (RFC 6960), handing on to Bouncy Castle.
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/** A basic OCSP response. */
public class BasicOCSPResp {

    private final org.bouncycastle.cert.ocsp.BasicOCSPResp resp;

    BasicOCSPResp(org.bouncycastle.cert.ocsp.BasicOCSPResp resp) {
        this.resp = resp;
    }

    /**
     * The response extension's extnValue as a DER OCTET STRING (as {@code X509Certificate.getExtensionValue}
     * gives it), or null if absent.
     */
    public byte[] getExtensionValue(String oid) {
        Extension ext = resp.getExtension(new ASN1ObjectIdentifier(oid));
        if (ext == null) {
            return null;
        }
        try {
            return ext.getExtnValue().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The certificates embedded in the response (empty if none), read with the named JCA provider. */
    public X509Certificate[] getCerts(String provider) throws OCSPException {
        X509CertificateHolder[] holders = resp.getCerts();
        X509Certificate[] out = new X509Certificate[holders.length];
        JcaX509CertificateConverter conv = new JcaX509CertificateConverter().setProvider(Providers.get(provider));
        try {
            for (int i = 0; i < holders.length; i++) {
                out[i] = conv.getCertificate(holders[i]);
            }
        } catch (Exception e) {
            throw new OCSPException("cannot read response certificates: " + e.getMessage(), e);
        }
        return out;
    }

    /** Whether the response's signature verifies with this key, using the named JCA provider. */
    public boolean verify(PublicKey key, String provider) throws OCSPException {
        try {
            return resp.isSignatureValid(
                    new JcaContentVerifierProviderBuilder().setProvider(Providers.get(provider)).build(key));
        } catch (Exception e) {
            throw new OCSPException("cannot verify response: " + e.getMessage(), e);
        }
    }

    /** The single responses. */
    public SingleResp[] getResponses() {
        org.bouncycastle.cert.ocsp.SingleResp[] rs = resp.getResponses();
        SingleResp[] out = new SingleResp[rs.length];
        for (int i = 0; i < rs.length; i++) {
            out[i] = new SingleResp(rs[i]);
        }
        return out;
    }
}

// Stand-in for the crypto library's SignerInformation: one signer of CMS signed data, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import kz.gov.pki.kalkan.asn1.cms.AttributeTable;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

public class SignerInformation {
    private final org.bouncycastle.cms.SignerInformation signer;

    /** For other stand-ins: wraps Bouncy Castle's signer information. */
    public SignerInformation(org.bouncycastle.cms.SignerInformation signer) {
        this.signer = signer;
    }

    /** For other stand-ins. */
    public org.bouncycastle.cms.SignerInformation toBC() {
        return signer;
    }

    /**
     * A selector for the signer's certificate (issuer and serial number, or subject key identifier),
     * ready for {@code CertStore.getCertificates}.
     */
    public X509CertSelector getSID() {
        SignerId sid = signer.getSID();
        X509CertSelector selector = new X509CertSelector();
        try {
            if (sid.getIssuer() != null) {
                selector.setIssuer(new X500Principal(sid.getIssuer().getEncoded()));
            }
            BigInteger serial = sid.getSerialNumber();
            if (serial != null) {
                selector.setSerialNumber(serial);
            }
            if (sid.getSubjectKeyIdentifier() != null) {
                selector.setSubjectKeyIdentifier(new DEROctetString(sid.getSubjectKeyIdentifier()).getEncoded());
            }
        } catch (IOException e) {
            throw new IllegalStateException("bad signer identifier", e);
        }
        return selector;
    }

    /** The signed attributes (an empty lookup when there are none). */
    public AttributeTable getSignedAttributes() {
        return new AttributeTable(signer.getSignedAttributes());
    }

    /** The signature value. */
    public byte[] getSignature() {
        return signer.getSignature();
    }

    /**
     * Checks the signature with the certificate's key using the named provider. Returns false for a
     * wrong signature; throws when the content digest does not match or the check cannot be made.
     */
    public boolean verify(X509Certificate cert, String provider) throws CMSException {
        try {
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cert));
        } catch (org.bouncycastle.cms.CMSException | OperatorCreationException e) {
            throw new CMSException("signer verification failed: " + e.getMessage(), e);
        }
    }
}

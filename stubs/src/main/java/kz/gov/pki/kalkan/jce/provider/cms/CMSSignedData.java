// Stand-in for the crypto library's CMSSignedData: CMS (PKCS#7) signed data, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSTypedData;

public class CMSSignedData {
    private final org.bouncycastle.cms.CMSSignedData data;

    /** For other stand-ins: wraps Bouncy Castle's signed data. */
    public CMSSignedData(org.bouncycastle.cms.CMSSignedData data) {
        this.data = data;
    }

    /** Parses DER-encoded signed data (content encapsulated or absent). */
    public CMSSignedData(byte[] cms) throws CMSException {
        try {
            this.data = new org.bouncycastle.cms.CMSSignedData(cms);
        } catch (org.bouncycastle.cms.CMSException | RuntimeException e) {
            throw new CMSException("not CMS signed data: " + e.getMessage(), e);
        }
    }

    /** Parses detached signed data, with its content given apart. */
    public CMSSignedData(CMSProcessable content, byte[] cms) throws CMSException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            content.write(bytes);
            this.data = new org.bouncycastle.cms.CMSSignedData(
                    new org.bouncycastle.cms.CMSProcessableByteArray(bytes.toByteArray()), cms);
        } catch (org.bouncycastle.cms.CMSException | IOException | RuntimeException e) {
            throw new CMSException("not CMS signed data: " + e.getMessage(), e);
        }
    }

    /** For other stand-ins. */
    public org.bouncycastle.cms.CMSSignedData toBC() {
        return data;
    }

    /** The signed content, or null when the signature is detached and no content was given. */
    public CMSProcessable getSignedContent() {
        CMSTypedData content = data.getSignedContent();
        if (content == null) {
            return null;
        }
        return new CMSProcessable() {
            @Override
            public void write(OutputStream out) throws IOException, CMSException {
                try {
                    content.write(out);
                } catch (org.bouncycastle.cms.CMSException e) {
                    throw new CMSException(e.getMessage(), e);
                }
            }
        };
    }

    public byte[] getEncoded() throws IOException {
        return data.getEncoded();
    }

    public SignerInformationStore getSignerInfos() {
        return new SignerInformationStore(data.getSignerInfos());
    }

    /**
     * The certificates and CRLs carried in the signed data, as a CertStore of the given type from the
     * named provider.
     */
    public CertStore getCertificatesAndCRLs(String type, String providerName)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        try {
            List<Object> items = new ArrayList<>();
            JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
            for (X509CertificateHolder holder : data.getCertificates().getMatches(null)) {
                X509Certificate cert = certConverter.getCertificate(holder);
                items.add(cert);
            }
            JcaX509CRLConverter crlConverter = new JcaX509CRLConverter();
            for (X509CRLHolder holder : data.getCRLs().getMatches(null)) {
                CRL crl = crlConverter.getCRL(holder);
                items.add((X509CRL) crl);
            }
            return CertStore.getInstance(type, new CollectionCertStoreParameters(items), providerName);
        } catch (CertificateException | java.security.cert.CRLException | InvalidAlgorithmParameterException e) {
            throw new CMSException("cannot read certificates: " + e.getMessage(), e);
        }
    }
}

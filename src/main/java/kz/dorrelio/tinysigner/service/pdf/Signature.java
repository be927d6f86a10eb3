/*
 * Produces the CMS signature bytes that PDFBox embeds in a PDF: PdfSignatureService hands an
 * instance to addSignature, and PDFBox calls sign with the content to protect during saving. The
 * key store, password and alias captured at construction are reused on each sign call.
 */
package kz.dorrelio.tinysigner.service.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import kz.dorrelio.tinysigner.common.BundleProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;
import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.TSAPolicy;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

public class Signature implements SignatureInterface {
	private KeyStore keyStore;
	private char[] passwd;
	private String certAlias;

	public Signature(KeyStore keyStore, char[] keyStorePassword, String appCertificateAlias)
			throws KeyStoreException, CertificateNotYetValidException, CertificateExpiredException {
		// Only an X.509 certificate has its validity checked; an unknown alias yields null and
		// skips the check, leaving failure to signing time.
		Certificate certificate = keyStore.getCertificate(appCertificateAlias);
		if (certificate instanceof X509Certificate) {
			((X509Certificate) certificate).checkValidity();
		}
		this.keyStore = keyStore;
		this.passwd = keyStorePassword;
		this.certAlias = appCertificateAlias;
	}

	@Override
	public byte[] sign(InputStream content) throws IOException {
		try {
			// The signing entity is looked up on each call, so the key store and password must
			// still be usable when PDFBox invokes sign.
			SigningEntity signingEntity = KeyStoreUtil.getSigningEntity(keyStore, certAlias, passwd);
			//CAdES-BES
			CMSSignedData cmsSignedData = CMSUtil.createCAdES(signingEntity, IOUtils.toByteArray(content), false, BundleProvider.KALKAN.getProvider());
			//CAdES-T applying
			TSAProfile tsaProfile = new TSAProfile();
			tsaProfile.setHashAlgorithm(KalkanHashAlgorithm.HASH_SHA256);
			tsaProfile.setRequestMethod(KNCAServiceRequestMethod.GET);
			tsaProfile.setTsaPolicy(TSAPolicy.TSA_RSA);
			// The timestamp request uses SHA-256 over GET with the RSA policy; the timestamped
			// data replaces the CAdES-BES result.
			cmsSignedData = CMSUtil.applyCAdEST(cmsSignedData, signingEntity, tsaProfile, BundleProvider.KALKAN.getProvider());
			return cmsSignedData.getEncoded();
		} catch (Exception e) {
			// SignatureInterface permits only IOException, so provider and timestamp errors are
			// wrapped here.
			throw new IOException(e);
		}
	}
}

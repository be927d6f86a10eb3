/*
 * Produces and checks CMS (CAdES) signatures with the Kalkan provider. sign loads the signing key
 * from the model's key storage, builds a CAdES signature over the given bytes, adds a timestamp
 * and returns the DER-encoded result. verify parses the CMS file named by the model and hands it
 * to the shared verification routine in SignatureService, which writes per-signer results back
 * into the model.
 */
package kz.dorrelio.tinysigner.service;

import kz.dorrelio.tinysigner.common.BundleLog;
import kz.dorrelio.tinysigner.common.BundleProvider;
import kz.dorrelio.tinysigner.exception.ClientException;
import kz.dorrelio.tinysigner.exception.SignatureVerifyingException;
import kz.dorrelio.tinysigner.model.Model;
import kz.dorrelio.tinysigner.utils.FileManageUtil;
import kz.dorrelio.tinysigner.utils.Utils;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.TSAPolicy;

public class CmsSignatureService extends SignatureService {

    public CmsSignatureService(KNCACertificateType signType) {
        super(signType);
    }

    /**
     * Cоздание подписи формата CMS
     */
    @Override
    public byte[] sign(Model model, byte[] fileBytes) throws ClientException {
        try {
            SigningEntity signingEntity = KeyStoreUtil.getSigningEntity(model.getKeyStorageInfo().getKeyStore(), model.getKeyStorageInfo().getAlias(), model.getKeyStorageInfo().getPassword());
            // Content is embedded in the CMS only when the model is not detached; a detached
            // signature carries just the signature over fileBytes.
            CMSSignedData cmsSignedData = CMSUtil.createCAdES(signingEntity, fileBytes, !model.isDetached(), BundleProvider.KALKAN.getProvider());

            // The timestamp is requested after signing because applyCAdEST stamps the existing
            // signature; this profile fixes SHA-256 hashing, an HTTP GET request and the TSA_RSA
            // policy.
            TSAProfile tsaProfile = new TSAProfile();
            tsaProfile.setHashAlgorithm(KalkanHashAlgorithm.HASH_SHA256);
            tsaProfile.setRequestMethod(KNCAServiceRequestMethod.GET);
            tsaProfile.setTsaPolicy(TSAPolicy.TSA_RSA);
            cmsSignedData = CMSUtil.applyCAdEST(cmsSignedData, signingEntity, tsaProfile, BundleProvider.KALKAN.getProvider());
            return cmsSignedData.getEncoded();
        } catch (ProviderUtilException e) {
            BundleLog.LOG.error(e.getMessage(), e);
            // Provider errors keep their code in the user message: the localized text, a space,
            // then the enum constant name. Any other failure gets the generic message.
            throw new ClientException(Utils.getI18nMessage("sign.process.error.with.code") + " " + e.getCode().name(), e);
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            throw new ClientException(Utils.getI18nMessage("sign.process.error"), e);
        }
    }

    /**
     * Верификация CMS подписи
     */
    @Override
    public void verify(Model model) throws SignatureVerifyingException {
        try {
            CMSSignedData signedData = CMSUtil.parseAsCMS(FileManageUtil.readFileFrom(model.getCmsPath()));
            // Only signatures with encapsulated content pass; a detached CMS has no signed content
            // here and is rejected before any signer is examined.
            if (signedData.getSignedContent() == null) {
                throw new SignatureVerifyingException(Utils.getI18nMessage("cms.no.data"));
            }
            internalVerifyProcess(signedData, model);
        } catch (SignatureVerifyingException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureVerifyingException(Utils.getI18nMessage("cades.format.error"), e);
        }
    }
}

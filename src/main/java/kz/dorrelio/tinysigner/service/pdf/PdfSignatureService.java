/*
 * Signs and verifies PDF documents that carry detached CMS signatures. sign loads the PDF bytes,
 * attaches a signature dictionary and lets PDFBox call back into Signature while saving
 * incrementally, returning the updated bytes. verify reopens the file at the model's save path,
 * rebuilds CMS data for each signature dictionary and passes it to the inherited verification
 * routine, collecting results back on the model.
 */
package kz.dorrelio.tinysigner.service.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kz.dorrelio.tinysigner.entities.AdditionalSignInfo;
import kz.dorrelio.tinysigner.exception.ClientException;
import kz.dorrelio.tinysigner.exception.SignatureVerifyingException;
import kz.dorrelio.tinysigner.model.Model;
import kz.dorrelio.tinysigner.service.SignatureService;
import kz.dorrelio.tinysigner.utils.FileManageUtil;
import kz.dorrelio.tinysigner.utils.Utils;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.reference.KNCACertificateType;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * This service for sign/verify operations for PDF files
 *
 */
public class PdfSignatureService extends SignatureService {

	/**
	 * Constructor only with one provided parameter (see base constructor)
	 * 
	 * @param signType
	 *            {@link KNCACertificateType}
	 */
	public PdfSignatureService(KNCACertificateType signType) {
		super(signType);
	}

	/* (non-Javadoc)
	 * @see kz.dorrelio.tinysigner.service.SignatureService#sign(kz.dorrelio.tinysigner.model.Model, byte[])
	 */
	@Override
	public byte[] sign(Model model, byte[] fileBytes) throws ClientException {
		PDDocument doc = null;
		try {
			// Constructing Signature checks the validity period of an X.509 certificate under the
			// alias, so an expired or not-yet-valid one fails before the PDF is parsed.
			Signature signature = new Signature(model.getKeyStorageInfo().getKeyStore(),
					model.getKeyStorageInfo().getPassword(),
					model.getKeyStorageInfo().getAlias());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			doc = PDDocument.load(new ByteArrayInputStream(fileBytes));
			PDSignature pdSignature = new PDSignature();
			pdSignature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			pdSignature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			pdSignature.setName("Kalkan-Signature");
			pdSignature.setSignDate(Calendar.getInstance());
			// This only registers the signer; Signature.sign is invoked later, during
			// saveIncremental, with the bytes to protect.
			doc.addSignature(pdSignature, signature);
			doc.saveIncremental(baos);
			return baos.toByteArray();
		} catch (Throwable e) {
			// Throwable is caught, so certificate validity failures, errors and the IOException
			// that Signature wraps around provider errors all become one localized
			// ClientException.
			throw new ClientException(Utils.getI18nMessage("pdf.sign.process.error"), e);
		} finally {
			if (doc != null) {
				try {
					doc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see kz.dorrelio.tinysigner.service.SignatureService#verify(kz.dorrelio.tinysigner.model.Model)
	 */
	@Override
	public void verify(Model model) throws SignatureVerifyingException {
		PDDocument document = null;
		try {
			File signedFile = new File(model.getSaveToPath());
			document = PDDocument.load(signedFile);
			List<PDSignature> signatureDictionaries = document.getSignatureDictionaries();
			List<AdditionalSignInfo> signersAddInfo = new ArrayList<>();
			for (PDSignature signatureDictionary : signatureDictionaries) {
				byte[] pdf = FileManageUtil.readFileFrom(signedFile.getAbsolutePath());
				byte[] signatureContent = signatureDictionary.getContents(pdf);
				// getContents gives the CMS blob from the Contents entry and getSignedContent the
				// byte ranges around it; together they rebuild the detached CMS data.
				byte[] signedContent = signatureDictionary.getSignedContent(pdf);
				CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(signedContent), signatureContent);
				internalVerifyProcess(signedData, model);

				// The results left on the model by internalVerifyProcess are copied before the
				// next iteration, so with two signatures the list gathers both sets.
				signersAddInfo.addAll(model.getSignVerResults());
			}

			// With no signature dictionaries the model's results become an empty list rather than
			// an error.
			model.setSignVerResults(signersAddInfo);
		} catch (Exception e) {
			throw new SignatureVerifyingException(Utils.getI18nMessage("pdf.sign.extract.error"), e);
		} finally {
			if (document != null) {
				try {
					document.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}

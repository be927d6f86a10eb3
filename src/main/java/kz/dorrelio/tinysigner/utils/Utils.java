package kz.dorrelio.tinysigner.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import kz.dorrelio.tinysigner.model.Model;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.provider.utils.CMSUtil;

public class Utils {

	/**
	 * Must be set before getI18nMessage is called; ResourceBundle.getBundle throws
	 * NullPointerException for a null locale.
	 */
	public static Locale locale = null;

	/**
	 * Static method for converting bytes to kb
	 * 
	 * @param bytes
	 *            - size in bytes
	 * @return size in kilobytes
	 */
	public static double convertBytesToKb(int bytes) {
		// Divides by 1024 in floating point, for example 1536 gives 1.5.
		return bytes / 1024.0;
	}

	/**
	 * Reads application version from vers.props file
	 * 
	 * @return String version
	 * @throws IOException
	 *             if the file can't be read
	 */
	public static String readAppVers() throws IOException {
		Properties prop = new Properties();
		try (InputStream inputStream = Utils.class.getClassLoader().getResourceAsStream("vers.props")) {

			// A missing vers.props returns null instead of throwing. A missing appVersion key also
			// yields null.
			if (inputStream != null) {
				prop.load(inputStream);
				return prop.getProperty("appVersion");
			}
		}
		return null;
	}

	/**
	 * Static method for extracting content from signed file (only for verify operation process)
	 * 
	 * @param cmsPath
	 *            - path to signed file
	 * @param model
	 *            - container
	 * @throws IOException,
	 *             CMSException
	 */
	public static void extractContentFromSignature(String cmsPath, Model model) throws IOException, CMSException {
		byte[] cmsBytes = FileManageUtil.readFileFrom(cmsPath);
		CMSSignedData signedData = CMSUtil.parseAsCMS(cmsBytes);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Writes the content embedded in the CMS structure.
		signedData.getSignedContent().write(bos);

		// Only the ".cms" suffix is removed. For example, "doc.pdf.cms" becomes "doc.pdf". An
		// existing file at the target is overwritten.
		String contentFilePath = cmsPath.replaceAll("\\.cms$", "");

		FileManageUtil.writeFileTo(contentFilePath, bos.toByteArray());

		// From here on, saveToPath points to the extracted content, which later steps read.
		model.setSaveToPath(contentFilePath);
		model.setCmsPath(cmsPath);
	}

	/**
	 * Static method for getting localized message with a static resource bundle access
	 * 
	 * @param key
	 *            - hash key for localized message
	 * @return String intl message
	 */
	public static String getI18nMessage(String key) {
		// A key missing from the bundle throws MissingResourceException.
		return ResourceBundle.getBundle("i18n/messages", locale).getString(key);
	}

}

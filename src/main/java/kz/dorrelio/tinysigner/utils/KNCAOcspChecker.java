package kz.dorrelio.tinysigner.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.AccessDescription;
import kz.gov.pki.kalkan.asn1.x509.AuthorityInformationAccess;
import kz.gov.pki.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.pki.kalkan.asn1.x509.X509Extension;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.asn1.x509.X509ObjectIdentifiers;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.OCSPCode;
import kz.gov.pki.kalkan.ocsp.BasicOCSPResp;
import kz.gov.pki.kalkan.ocsp.CertificateID;
import kz.gov.pki.kalkan.ocsp.OCSPException;
import kz.gov.pki.kalkan.ocsp.OCSPReq;
import kz.gov.pki.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.pki.kalkan.ocsp.OCSPResp;
import kz.gov.pki.kalkan.ocsp.RevokedStatus;
import kz.gov.pki.kalkan.ocsp.SingleResp;
import kz.gov.pki.kalkan.ocsp.UnknownStatus;
import kz.gov.pki.kalkan.util.encoders.Base64;

/**
 * The Class KNCAOcspChecker.
 */
public class KNCAOcspChecker extends PKIXCertPathChecker {

	/** The ocsp allowed period prop. */
	public static final String OCSP_ALLOWED_PERIOD_PROP = "knca.ocsp.allowedperiod";

	/** The ocsp responder url prop. */
	public static final String OCSP_RESPONDER_URL_PROP = "knca.ocspresponderURL";

	/** The Constant TIMEOUT. */
	private static final int TIMEOUT = 5000;

	/** The Constant REV_REASON. */
	public static final String REV_REASON = "reason";

	/** The Constant REV_TIME. */
	public static final String REV_TIME = "time";

	/** The allowed period. */
	private static int allowedPeriod;

	static {
		// Default is 300000 ms, which is 5 minutes. A property value that is not a number is
		// ignored silently and this default is kept.
		Integer allowedPeriodPropValue = 300000;// default value - 5 minutes
		try {
			allowedPeriodPropValue = Integer.valueOf(System.getProperty(OCSP_ALLOWED_PERIOD_PROP, allowedPeriodPropValue.toString()));
		} catch (NumberFormatException e) {
		}
		// Caps the period at one hour. For example, 7200000 becomes 3600000, while 120000 is kept.
		allowedPeriod = allowedPeriodPropValue >= 60 * 60 * 1000 ? 60 * 60 * 1000 : allowedPeriodPropValue;
	}

	/** The ca certs map. */
	private Map<X500Principal, X509Certificate> caCertsMap;

	/** The http method. */
	private String httpMethod;

	/** The nonce. */
	private byte[] nonce;

	/** The hash alg oid. */
	private String hashAlgOid;

	/** The provider. */
	private String provider;

	/**
	 * Constructor for KNCAOcspChecker, checks with DEFAULT PARAMETERS
	 *
	 * @param caCertsMap
	 *            the ca certs map
	 */
	public KNCAOcspChecker(Map<X500Principal, X509Certificate> caCertsMap) {
		// Defaults: SHA-1 CertID, GET requests, no nonce, and the KALKAN provider.
		this(caCertsMap, CertificateID.HASH_SHA1, "GET", null, "KALKAN");
	}

	/**
	 * Constructor for KNCAOcspChecker
	 *
	 * @param caCertsMap
	 *            Map with CA Certificates, key is CA certificate subject
	 *            and value is X509Certificate
	 * @param hashAlgOid
	 *            Hash algorithm OID for creating OCSP request
	 * @param httpMethod
	 *            GET or POST. If GET will use encode URL, else will use binary
	 *            content
	 * @param nonce
	 *            OCSP Nonce extension value or <B>null</B> if unused
	 * @param provider
	 *            JCE Provider name
	 */
	public KNCAOcspChecker(Map<X500Principal, X509Certificate> caCertsMap, String hashAlgOid, String httpMethod,
			byte[] nonce, String provider) {
		// A null map becomes an empty map, so every lookup later fails with an issuer-not-found
		// error rather than a NullPointerException.
		this.caCertsMap = caCertsMap != null ? caCertsMap : Collections.<X500Principal, X509Certificate>emptyMap();
		this.httpMethod = httpMethod;
		this.nonce = nonce;
		this.hashAlgOid = hashAlgOid != null ? hashAlgOid : CertificateID.HASH_SHA1;
		this.provider = provider != null ? provider : "KALKAN";
	}

	/* (non-Javadoc)
	 * @see java.security.cert.PKIXCertPathChecker#init(boolean)
	 */
	@Override
	public void init(boolean forward) throws CertPathValidatorException {
		// Only reverse order is accepted, from trust anchor toward the target.
		if (forward) {
			throw new CertPathValidatorException("Forward checking not supported");
		}
	}

	/* (non-Javadoc)
	 * @see java.security.cert.PKIXCertPathChecker#isForwardCheckingSupported()
	 */
	@Override
	public boolean isForwardCheckingSupported() {
		return false;
	}

	/* (non-Javadoc)
	 * @see java.security.cert.PKIXCertPathChecker#getSupportedExtensions()
	 */
	@Override
	public Set<String> getSupportedExtensions() {
		return Collections.emptySet();
	}

	/* (non-Javadoc)
	 * @see java.security.cert.PKIXCertPathChecker#check(java.security.cert.Certificate, java.util.Collection)
	 */
	@Override
	public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
		X509Certificate targetCert = (X509Certificate) cert;
		// getBasicConstraints returns -1 for end-entity certificates and a value of 0 or more for
		// CA certificates. Only end-entity certificates are queried.
		if (targetCert.getBasicConstraints() >= 0) {
			return; // Currently we don't check CA certs
		}
		// The system property, when set, overrides the responder URL from the certificate's AIA
		// extension.
		String ocspUrlStr = System.getProperty(OCSP_RESPONDER_URL_PROP);
		try {
			// The issuer is needed to build the CertID, which hashes the issuer name and key.
			// Lookup is by the exact issuer principal.
			X509Certificate issuerCert = caCertsMap.get(targetCert.getIssuerX500Principal());
			if (issuerCert == null) {
				throw new KalkanException(OCSPCode.TARGET_CERT_ISSUER_NOT_FOUND);
			}
			if (ocspUrlStr == null) {
				ocspUrlStr = getOCSPAccessLocation(targetCert);
			}
			if (ocspUrlStr == null) {
				throw new KalkanException(OCSPCode.OCSP_URL_NOT_DEFINED);
			}
			OCSPReq ocspReq = generateOCSPRequest(targetCert.getSerialNumber(), issuerCert);
			byte[] ocspReqBytes = ocspReq.getEncoded();
			OCSPResp ocspResp = sendOCSPRequest(ocspUrlStr, ocspReqBytes);
			// 0 - successful OCSP response status
			if (ocspResp.getStatus() != 0) {
				throw new KalkanException(OCSPCode.OCSP_RESP_NOT_SUCCESSFUL).set("status", ocspResp.getStatus());
			}

			BasicOCSPResp bOCSPResp = (BasicOCSPResp) ocspResp.getResponseObject();
			// The response is stored before it is validated, so the getter can return a response
			// that later failed the checks below.
			this.basicOCSPResponse = bOCSPResp;

			if (nonce != null) {
				// The nonce is wrapped twice, as an extension value octet string around an octet
				// string holding the nonce. This mirrors generateOCSPRequest.
				byte[] respNonceExt = bOCSPResp.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
				ASN1InputStream asn1In = new ASN1InputStream(respNonceExt);
				DERObject derObj = asn1In.readObject();
				asn1In.close();
				byte[] extV = DEROctetString.getInstance(derObj).getOctets();
				asn1In = new ASN1InputStream(extV);
				derObj = asn1In.readObject();
				asn1In.close();
				if (!Arrays.equals(nonce, DEROctetString.getInstance(derObj).getOctets())) {
					throw new KalkanException(OCSPCode.NONCES_NOT_EQUAL);
				}
			}

			// With no embedded certificates, the response must verify with the issuer CA's key.
			// Otherwise every embedded certificate must be issued by the target's issuer CA, pass
			// checkOCSPCert and verify the response.
			X509Certificate[] ocspCerts = bOCSPResp.getCerts(provider);
			if (ocspCerts == null || ocspCerts.length == 0) {
				// response without embedded certs must be signed by the issuer CA itself
				if (!bOCSPResp.verify(issuerCert.getPublicKey(), provider)) {
					throw new KalkanException(OCSPCode.OCSP_RESP_NOT_VERIFIED);
				}
			} else {
				for (int i = 0; i < ocspCerts.length; i++) {
					X509Certificate ocspCert = ocspCerts[i];
					if (!ocspCert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
						throw new KalkanException(OCSPCode.OCSP_CERT_NOT_VALIDATED);
					}
					checkOCSPCert(ocspCert);
					if (!bOCSPResp.verify(ocspCert.getPublicKey(), provider)) {
						throw new KalkanException(OCSPCode.OCSP_RESP_NOT_VERIFIED);
					}
				}
			}

			for (int i = 0; i < bOCSPResp.getResponses().length; i++) {
				SingleResp singleResp = bOCSPResp.getResponses()[i];

				Date thisUpdate = singleResp.getThisUpdate();
				if (thisUpdate == null) {
					throw new KalkanException(OCSPCode.THIS_UPDATE_NOT_SATISFIED);
				}
				// смотрим что thisUpdate не позже заданной временной границы
				Date nowDate = new Date();
				// thisUpdate may be at most allowedPeriod in the future. Example: thisUpdate 12:04
				// with 5 minutes gives 11:59, and "now" must be strictly after that.
				Date allowedDate = new Date(thisUpdate.getTime() - allowedPeriod);
				if (nowDate.compareTo(allowedDate) <= 0) {
					throw new KalkanException(OCSPCode.THIS_UPDATE_NOT_SATISFIED);
				}

				// смотрим что nextUpdate не позже (или в пределах) заданной
				// временной границы
				Date nextUpdate = singleResp.getNextUpdate();
				// With nextUpdate, "now" must be before it. Without it, the response is valid for
				// allowedPeriod after thisUpdate: 12:00 plus 5 minutes is rejected from 12:05.
				if (nextUpdate != null) {
					if (nowDate.compareTo(nextUpdate) >= 0) {
						throw new KalkanException(OCSPCode.NEXT_UPDATE_NOT_SATISFIED);
					}
				} else {
					allowedDate = new Date(thisUpdate.getTime() + allowedPeriod);
					if (nowDate.compareTo(allowedDate) >= 0) {
						throw new KalkanException(OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED);
					}
				}

				// The request always holds exactly one CertID, so every single response must match
				// it.
				if (!singleResp.getCertID().equals(ocspReq.getRequestList()[0].getCertID())) {
					throw new KalkanException(OCSPCode.CERTID_NOT_EQUAL);
				}

				Object status = singleResp.getCertStatus();
				// A null status means good. A missing revocation reason is reported as 0.
				if (null != status) {
					if (status instanceof RevokedStatus) {
						RevokedStatus rev = (RevokedStatus) status;
						int reason = rev.hasRevocationReason() ? rev.getRevocationReason() : 0;
						throw new KalkanException(OCSPCode.STATUS_REVOKED).set(REV_TIME, rev.getRevocationTime())
								.set(REV_REASON, reason);
					}

					if (status instanceof UnknownStatus) {
						throw new KalkanException(OCSPCode.STATUS_UNKNOWN);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, runtime ones included, surfaces as a CertPathValidatorException, so
			// path validation fails.
			throw new CertPathValidatorException(e);
		}
	}

	/**
	 * Check ocsp cert.
	 *
	 * @param ocspCert
	 *            the ocsp cert
	 * @throws KalkanException
	 *             the KalkanException
	 */
	private void checkOCSPCert(X509Certificate ocspCert) throws KalkanException {
		// The responder certificate's issuer must be one of the known CA certificates.
		X509Certificate trustedCert = caCertsMap.get(ocspCert.getIssuerX500Principal());
		if (trustedCert == null) {
			throw new KalkanException(OCSPCode.OCSP_CERT_ISSUER_NOT_FOUND);
		}
		// moves the trust anchor one level up, if the issuer's CA is known
		// The anchor moves up at most one level: only when the issuer is not self-signed and its
		// own issuer is in the map.
		if (!trustedCert.getIssuerX500Principal().equals(trustedCert.getSubjectX500Principal())) {
			X509Certificate topTrustedCert = caCertsMap.get(trustedCert.getIssuerX500Principal());
			if (topTrustedCert != null) {
				trustedCert = topTrustedCert;
			}
		}

		Set<TrustAnchor> trustedAnchors = new HashSet<TrustAnchor>();
		trustedAnchors.add(new TrustAnchor(trustedCert, null));
		// All known CA certificates plus the responder certificate form the pool the path builder
		// may use.
		List<Certificate> chainList = new ArrayList<Certificate>(caCertsMap.values());
		chainList.add(ocspCert);
		CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(chainList);
		try {
			CertStore certStore = CertStore.getInstance("Collection", certStoreParams, provider);
			X509CertSelector selector = new X509CertSelector();
			selector.setCertificate(ocspCert);
			Set<String> extKeyUsageSet = new HashSet<String>();
			// The target must carry the OCSP signing extended key usage.
			extKeyUsageSet.add(KeyPurposeId.id_kp_OCSPSigning.getId());
			selector.setExtendedKeyUsage(extKeyUsageSet);
			CertPathBuilder path = CertPathBuilder.getInstance("PKIX", provider);
			PKIXBuilderParameters validatorParams = new PKIXBuilderParameters(trustedAnchors, selector);
			validatorParams.setSigProvider(provider);
			validatorParams.addCertStore(certStore);
			// Revocation is not checked while building the responder's path. The responder
			// certificate must instead carry id-pkix-ocsp-nocheck, checked below.
			validatorParams.setRevocationEnabled(false);
			path.build(validatorParams);
		} catch (Exception e) {
			throw new KalkanException(e, OCSPCode.OCSP_CERT_NOT_VALIDATED);
		}

		if (ocspCert.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId()) == null) {
			throw new KalkanException(OCSPCode.NOCHECK_EXT_NOT_FOUND);
		}
	}

	/**
	 * Send ocsp request.
	 *
	 * @param ocspUrlStr
	 *            the ocsp url str
	 * @param ocspReqBytes
	 *            the ocsp req bytes
	 * @return the oCSP resp
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws OCSPException 
	 */
	private OCSPResp sendOCSPRequest(String ocspUrlStr, byte[] ocspReqBytes) throws IOException, OCSPException {
		HttpURLConnection con = null;
		InputStream in = null;
		OutputStream os = null;
		OCSPResp ocspResp = null;
		try {
			// Only the exact string "POST" sends a body. Any other value, including null, uses GET
			// with the Base64 request URL-encoded as a path segment; a slash is added only if
			// missing.
			if ("POST".equals(httpMethod)) {
				URL ocspUrl = new URL(ocspUrlStr);
				con = (HttpURLConnection) ocspUrl.openConnection();
				con.setConnectTimeout(TIMEOUT);
				con.setReadTimeout(TIMEOUT);
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/ocsp-request");

				os = con.getOutputStream();
				os.write(ocspReqBytes);
			} else {
				if (ocspUrlStr.endsWith("/")) {
					URL ocspUrl = new URL(ocspUrlStr + URLEncoder.encode(Base64.encodeStr(ocspReqBytes), "UTF-8"));
					con = (HttpURLConnection) ocspUrl.openConnection();
				} else {
					URL ocspUrl = new URL(ocspUrlStr + "/" + URLEncoder.encode(Base64.encodeStr(ocspReqBytes), "UTF-8"));
					con = (HttpURLConnection) ocspUrl.openConnection();
				}
				con.setConnectTimeout(TIMEOUT);
				con.setReadTimeout(TIMEOUT);
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new OCSPException("HTTP error code: " + con.getResponseCode());
			}
			// The content type is compared exactly, so a value with parameters does not match.
			if (!"application/ocsp-response".equals(con.getContentType())) {
				throw new OCSPException("Wrong content-type: " + con.getContentType());
			}
			in = con.getInputStream();
			ocspResp = new OCSPResp(in);
		} finally {
			// Close failures are only logged, so they never replace the response or an exception
			// already being thrown.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					System.err.println("[KNCAOcspChecker] Error closing instream: " + ex.getMessage());
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
					System.err.println("[KNCAOcspChecker] Error closing outstream: " + ex.getMessage());
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return ocspResp;
	}

	/**
	 * Gets the oCSP access location.
	 *
	 * @param targetCert
	 *            the target cert
	 * @return the oCSP access location
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws KalkanException
	 *             the KalkanException
	 */
	private String getOCSPAccessLocation(X509Certificate targetCert) throws IOException, KalkanException {
		String ret = null;
		// getExtensionValue returns the value wrapped in a DER octet string, so it is unwrapped
		// twice below.
		byte[] authInfoAccessExt = targetCert.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
		if (authInfoAccessExt == null) {
			throw new KalkanException(OCSPCode.AUTH_INFO_ACCESS_NOT_FOUND);
		}
		ASN1InputStream asn1In = new ASN1InputStream(authInfoAccessExt);
		DEROctetString octetString = (DEROctetString) asn1In.readObject();
		asn1In.close();

		ASN1InputStream seqIn = new ASN1InputStream(octetString.getOctets());
		DERObject derObj = seqIn.readObject();
		seqIn.close();
		AuthorityInformationAccess authInfoAccess = AuthorityInformationAccess.getInstance(derObj);
		AccessDescription[] accessDescriptions = authInfoAccess.getAccessDescriptions();
		// If several OCSP entries exist, the last one wins. If there are none, null is returned
		// and the caller reports OCSP_URL_NOT_DEFINED.
		for (int i = 0; i < accessDescriptions.length; i++) {
			if (accessDescriptions[i].getAccessMethod().equals(X509ObjectIdentifiers.ocspAccessMethod)) {
				ret = accessDescriptions[i].getAccessLocation().getName().toString();
			}
		}
		return ret;
	}

	/**
	 * Generate ocsp request.
	 *
	 * @param serialNumber
	 *            the serial number
	 * @param issuerCert
	 *            the issuer cert
	 * @return the oCSPRequestGenerator
	 * @throws OCSPException 
	 */
	private OCSPReq generateOCSPRequest(BigInteger serialNumber, X509Certificate issuerCert) throws OCSPException {
		OCSPReqGenerator gen = new OCSPReqGenerator();
		CertificateID certId = new CertificateID(hashAlgOid, issuerCert, serialNumber, provider);
		gen.addRequest(certId);
		if (nonce != null) {
			Hashtable<Object, Object> exts = new Hashtable<Object, Object>();
			// The nonce is wrapped twice; check() unwraps the same two layers from the response.
			X509Extension nonceExt = new X509Extension(false,  new DEROctetString(new DEROctetString(nonce)));
			exts.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonceExt);
			gen.setRequestExtensions(new X509Extensions(exts));
		}
		return gen.generate();
	}

	/** The basic ocsp response. */
	private BasicOCSPResp basicOCSPResponse;

	/**
	 * Gets the basic ocsp response.
	 *
	 * @return the basic ocsp response
	 */
	public BasicOCSPResp getBasicOCSPResponse() {
		return basicOCSPResponse;
	}

}

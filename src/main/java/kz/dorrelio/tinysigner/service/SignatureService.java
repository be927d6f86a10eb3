/*
 * Holds the certificate and signature checks shared by concrete signature formats, which supply
 * sign and verify. validateCertificate runs a fixed chain: certificate type against signType, PKIX
 * path validation against CA certificates loaded lazily from a bundled JKS keystore, an extended
 * key usage exclusion, an OCSP status check, the Kalkan verifier, and finally the IIN, BIN, role
 * and person/legal requirements taken from the model. It turns each failure into a localized
 * ClientException. internalVerifyProcess walks every signer of a CMS, records each step's outcome
 * in an ordered map and stores the per-signer results on the model. The CA list and its
 * subject-keyed map are cached per instance.
 */
package kz.dorrelio.tinysigner.service;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.security.auth.x500.X500Principal;

import kz.dorrelio.tinysigner.common.BundleLog;
import kz.dorrelio.tinysigner.common.BundleProvider;
import kz.dorrelio.tinysigner.controller.Controller;
import kz.dorrelio.tinysigner.entities.AdditionalSignInfo;
import kz.dorrelio.tinysigner.entities.SignVerResult;
import kz.dorrelio.tinysigner.entities.request.CertType;
import kz.dorrelio.tinysigner.exception.ClientException;
import kz.dorrelio.tinysigner.exception.SignatureVerifyingException;
import kz.dorrelio.tinysigner.model.Model;
import kz.dorrelio.tinysigner.utils.KNCAOcspChecker;
import kz.dorrelio.tinysigner.utils.Utils;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.ess.ESSCertIDv2;
import kz.gov.pki.kalkan.asn1.ess.SigningCertificateV2;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.OCSPCode;
import kz.gov.pki.kalkan.jce.exception.ExtCertPathValidatorException;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.tsp.TimeStampToken;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.PKIXUtil;
import kz.gov.pki.provider.utils.TSPUtil;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.provider.utils.verifier.Verifier;
import kz.gov.pki.provider.utils.verifier.VerifierFlags;
import kz.gov.pki.provider.utils.verifier.VerifierType;
import kz.gov.pki.provider.utils.verifier.VerifyX509CertifcateResult;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KeyUsageType;

public abstract class SignatureService {

    /**
     * Registered with the JCA once in the static block; its name selects the provider for
     * certificate extraction, signer verification and digests in internalVerifyProcess.
     */
    private static Provider currentProvider = new KalkanProvider();
    /**
     * The certificate type a signer must have; AUTHENTICATION also switches the verifier flags to
     * AUTH, and every other value selects SIGNATURE.
     */
    private final KNCACertificateType signType;
    /**
     * Filled on first use by getCaCertList and kept for the life of the instance.
     */
    private Collection<X509Certificate> caCertList;
    /**
     * Maps each CA subject principal to its certificate, derived from caCertList and handed to the
     * OCSP checker.
     */
    private Map<X500Principal, X509Certificate> caCertsMap;
    /**
     * Minute precision, day first, with no zone set, so the JVM default zone applies to every
     * formatted date.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    static {
        // Adding the provider at class load makes it available by name to the lookups below before
        // any instance exists.
        Security.addProvider(currentProvider);
    }

    public SignatureService(KNCACertificateType signType) {
        this.signType = signType;
    }

    /**
     * Подпись данных
     */
    public abstract byte[] sign(Model model, byte[] fileBytes) throws ClientException;

    /**
     * Верификация подписи.
     */
    public abstract void verify(Model model) throws SignatureVerifyingException;

    /**
     * Валидация ЭЦП.
     */
    public VerifyX509CertifcateResult validateCertificate(X509Certificate cert, Date signDate, Model model) throws ClientException {
        // The first failing check decides the message the user sees, so a wrong-type certificate
        // never reaches path validation or the OCSP step.
        try {
            if (!X509Util.getKNCACertificateType(cert).contains(signType)) {
                throw new ClientException(Utils.getI18nMessage("key.not.for.signature.error"));
            }

            try {
                PKIXUtil pkixUtil = new PKIXUtil(cert, getCaCertList());
                // When a signing time is known, the path is validated as of that time; with null,
                // PKIXUtil keeps its own default.
                if (signDate != null) {
                    pkixUtil.withDate(signDate);
                }
                pkixUtil.validate();
            } catch (ProviderUtilException pue) {
                BundleLog.LOG.error(pue.getMessage(), pue);
                // Path-building failures are unwrapped by
                // getErrorMessageFromCertPathBuilderException into expiry, not-yet-valid,
                // revocation or key messages. A missing issuer gets its own message, and any other
                // code is shown as its raw string.
                if (pue.getCause() != null && pue.getCause() instanceof CertPathBuilderException) {
                    CertPathBuilderException e = (CertPathBuilderException) pue.getCause();
                    String errorMessage = getErrorMessageFromCertPathBuilderException(e);
                    throw new ClientException(errorMessage);
                } else if (pue.getCode().equals(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND)) {
                    throw new ClientException(Utils.getI18nMessage("cert.issuer.not.found.error"));
                } else {
                    throw new ClientException(pue.getCode().toString());
                }
            }

            //проверяем, что сертификат предназначен для ЭЦП
            if ((X509Util.containsExtKeyUsage(cert, "1.2.398.5.19.1.2.2.1.2") || X509Util.containsExtKeyUsage(cert, "1.2.398.5.19.1.2.2.1"))) {
                throw new ClientException(Utils.getI18nMessage("key.not.for.signature.error"));
            }

            try {
                // The checker is given the cached subject-to-certificate map built from the same
                // CA list that path validation used.
                KNCAOcspChecker checker = new KNCAOcspChecker(getCaCertsMap());
                checker.check(cert);
            } catch (CertPathValidatorException e) {
                BundleLog.LOG.error("error during cert checking", e);
                // Only Kalkan OCSP codes map to specific messages: revoked, unknown, and response
                // not verified. Any other code is shown in its string form, and a cause of another
                // type falls through to the generic verifying error.
                if (e.getCause() instanceof KalkanException) {
                    KalkanException ke = (KalkanException) e.getCause();
                    if (ke.getErrorCode() == OCSPCode.STATUS_REVOKED) {
                        throw new ClientException(Utils.getI18nMessage("cert.revoked.error"));
                    } else if (ke.getErrorCode() == OCSPCode.STATUS_UNKNOWN) {
                        throw new ClientException(Utils.getI18nMessage("cert.status.unknown.error"));
                    } else if (ke.getErrorCode() == OCSPCode.OCSP_RESP_NOT_VERIFIED) {
                        throw new ClientException(Utils.getI18nMessage("oscp.resp.not.verified.error"));
                    } else {
                        throw new ClientException(ke.getErrorCode() + "");
                    }
                }
                throw new ClientException(Utils.getI18nMessage("cert.verifying.error"), e);
            }

            //проверка назначения закрытого ключа
            String flag = signType == KNCACertificateType.AUTHENTICATION ? "AUTH" : "SIGNATURE";
            VerifierFlags verifierFlags = new VerifierFlags(flag);
            verifierFlags.removeVerifyerType(VerifierType.X509CERTIFICATE_VALIDITY_WITH_STATUS);
            VerifyX509CertifcateResult verifyX509CertifcateResult = Verifier.verifyX509Certificate(cert, getCaCertList(), verifierFlags);

            // Caller requirements run last, on the verifier's parsed result, so the IIN, BIN and
            // person flag they compare are already extracted.
            checkAdditionalCertParameters(verifyX509CertifcateResult, model);

            return verifyX509CertifcateResult;
        } catch (ClientException e) {
            // ClientExceptions already carry a localized message and pass through; anything else,
            // such as a parsing failure, becomes the generic verifying error with its cause.
            throw e;
        } catch (Exception e) {
            throw new ClientException(Utils.getI18nMessage("cert.verifying.error"), e);
        }
    }

    public KNCACertificateType getSignType() {
        return signType;
    }

    /**
     * Дополнительная проверка данных ЭЦП
     */
    private void checkAdditionalCertParameters(VerifyX509CertifcateResult certInfo, Model model) throws CertificateParsingException, ClientException {
        // Empty strings and empty arrays count as no requirement. For example, a personal
        // certificate with a required BIN fails with the BIN-with-personal message before any BIN
        // comparison.
        String iin = model.getRequiredIin();
        String bin = model.getRequiredBin();
        String[] oids = model.getOids();
        CertType certType = model.getCertType();

        // A null certType, or any value other than LEGAL and PERSONAL, skips the type check.
        if (certType != null) {
            switch (certType) {
                case LEGAL:
                    if (certInfo.isPersonCert()) {
                        throw new ClientException(Utils.getI18nMessage("cert.type.incorrect"));
                    }
                    break;
                case PERSONAL:
                    if (!certInfo.isPersonCert()) {
                        throw new ClientException(Utils.getI18nMessage("cert.type.incorrect"));
                    }
                    break;
                default:
                    break;
            }
        }
        // A personal certificate cannot satisfy a BIN or role requirement, so asking for either
        // with one is refused outright.
        if (certInfo.isPersonCert()) {
            if (bin != null && !bin.isEmpty()) {
                throw new ClientException(Utils.getI18nMessage("bin.with.personal.cert.error"));
            }
            if (oids != null && oids.length > 0) {
                throw new ClientException(Utils.getI18nMessage("role.with.personal.cert.error"));
            }
        }
        if (iin != null && !iin.isEmpty() && !iin.equals(certInfo.getIin())) {
            throw new ClientException(Utils.getI18nMessage("cert.iin.incorrect"));
        }
        //если БИН сертификата не совпадает с требуемым, выбрасываем исключение
        if (bin != null && !bin.isEmpty() && !bin.equals(certInfo.getBin())) {
            throw new ClientException(Utils.getI18nMessage("cert.bin.incorrect"));
        }
        // One matching OID is enough; for example, oids {A, B} passes when the certificate carries
        // only B.
        if (oids != null && oids.length > 0) {
            boolean oidFound = false;
            for (String oid : oids) {
                if (X509Util.containsExtKeyUsage(certInfo.getX509Certificate(), oid)) {
                    oidFound = true;
                    break;
                }
            }
            if (!oidFound) {
                throw new ClientException(Utils.getI18nMessage("cert.role.incorrect"));
            }
        }
    }

    private String getErrorMessageFromCertPathBuilderException(CertPathBuilderException e) {
        // Walks the cause chain from the builder exception to the extended validator exception and
        // then its cause. Expiry and not-yet-valid are read at that second level, while revoked
        // and unknown status come from a Kalkan code one level deeper.
        if (e.getCause() != null && e.getCause() instanceof ExtCertPathValidatorException) {
            ExtCertPathValidatorException extException = (ExtCertPathValidatorException) e.getCause();
            if (extException.getCause() != null && extException.getCause() instanceof CertificateExpiredException) {
                return Utils.getI18nMessage("cert.expired.error");
            } else if (extException.getCause() != null && extException.getCause() instanceof CertificateNotYetValidException) {
                return Utils.getI18nMessage("cert.not.valid.yet.error");
            } else if (extException.getCause() != null && extException.getCause() instanceof CertPathValidatorException) {
                CertPathValidatorException pathException = (CertPathValidatorException) extException.getCause();
                if (pathException.getCause() != null && pathException.getCause() instanceof KalkanException) {
                    KalkanException ke = (KalkanException) pathException.getCause();
                    if (ke.getErrorCode().equals(OCSPCode.STATUS_REVOKED)) {
                        return Utils.getI18nMessage("cert.revoked.error");
                    } else if (ke.getErrorCode().equals(OCSPCode.STATUS_UNKNOWN)) {
                        return Utils.getI18nMessage("cert.status.unknown.error");
                    }
                }
            }
        }
        // An invalid key is recognised only as the builder exception's direct cause. Every
        // unmatched chain, including other OCSP codes, ends in the general path error.
        if (e.getCause() != null && e.getCause() instanceof InvalidKeyException) {
            return Utils.getI18nMessage("key.verifying.error");
        }
        return Utils.getI18nMessage("cert.path.verifying.error");
    }

    /**
     * Процесс верификации
     */
    protected void internalVerifyProcess(CMSSignedData signedData, Model model) throws ClientException {
        // Without the embedded certificate store no signer can be checked, so a failure here
        // aborts the whole verification instead of marking a single signer.
        CertStore certs = null;
        try {
            certs = signedData.getCertificatesAndCRLs("Collection", currentProvider.getName());
        } catch (Exception e) {
            throw new ClientException(Utils.getI18nMessage("cert.extract.error"));
        }
        List<AdditionalSignInfo> signersAddInfo = new ArrayList<>();
        Collection signers = signedData.getSignerInfos().getSigners();
        for (Iterator it = signers.iterator(); it.hasNext(); ) {
            AdditionalSignInfo additionalSignInfo = new AdditionalSignInfo();
            // Each signer gets its own result object and map; a LinkedHashMap keeps the steps in
            // the order they ran.
            Map<String, Object> operationToResult = new LinkedHashMap<>();
            SignerInformation signerInfo = (SignerInformation) it.next();
            String signerName = null;
            X509Certificate certificate = null;
            try { // получение сертификата
                // The first certificate matching the signer identifier is used. If none is found,
                // NoSuchElementException is caught below and certificate stays null.
                certificate = (X509Certificate) certs.getCertificates(signerInfo.getSID()).iterator().next();
                X509Name x509Name = new X509Name(certificate.getSubjectDN().getName());
                Map<String, String[]> mapRdnOidValue = X509Util.getRDNMapWithArrayValues(x509Name);
                String[] cn = mapRdnOidValue.get(X509Name.CN.getId());
                String name = null;
                if (cn != null && cn.length > 0) {
                    name = cn[0].trim();
                }
                String[] givenName = mapRdnOidValue.get(X509Name.GIVENNAME.getId());
                // The display name is the first CN value trimmed, a space, then the first given
                // name. CN "A B" with given name "C" gives "A B C", CN alone gives "A B " and
                // given name alone gives "C".
                signerName = (name == null ? "" : (name + " ")) + (givenName != null && givenName.length > 0 ? givenName[0] : "");
                additionalSignInfo.setName(signerName);
            } catch (CertStoreException | NoSuchElementException e) {
                BundleLog.LOG.error("error during sign cert getting", e);
                additionalSignInfo.setName(Utils.getI18nMessage("unknown"));
                // A missing certificate marks this signer failed, but the remaining steps still
                // run and record their own outcomes.
                additionalSignInfo.setTotalResult(SignVerResult.FAILED);
                operationToResult.put(Utils.getI18nMessage("cert.extract.process"), SignVerResult.FAILED);
            }

            try {
                AttributeTable signedAttributes = signerInfo.getSignedAttributes();
                // When the signing-certificate-v2 attribute is present, the hash in its first
                // ESSCertIDv2 must equal the digest of the found certificate under the attribute's
                // algorithm; otherwise the signature step is recorded as FAILED. A signer without
                // the attribute skips this comparison.
                Attribute sigCertV2Attr = signedAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
                if (sigCertV2Attr != null) {
                    SigningCertificateV2 sigCertV2 = SigningCertificateV2.getInstance(sigCertV2Attr.getAttrValues().getObjectAt(0));
                    ESSCertIDv2 essCertIDv2 = sigCertV2.getCerts()[0];
                    byte[] certHash = MessageDigest.getInstance(essCertIDv2.getHashAlgorithm().getObjectId().getId(), currentProvider).digest(certificate.getEncoded());
                    if (!Arrays.equals(certHash, essCertIDv2.getCertHash())) {
                        throw new ProviderUtilException(ProviderUtilExceptionCode.CMS_ESSCERTIDV2_DIFF_CERTHASH);
                    }
                }

                // If the certificate lookup failed, certificate is null here, and this step also
                // ends in the catch with FAILED.
                signerInfo.verify(certificate, currentProvider.getName());
                operationToResult.put(Utils.getI18nMessage("sign.verifying.result"), SignVerResult.OK);
            } catch (Exception e) {
                BundleLog.LOG.error("error during sign verifying", e);
                additionalSignInfo.setTotalResult(SignVerResult.FAILED);
                operationToResult.put(Utils.getI18nMessage("sign.verifying.result"), SignVerResult.FAILED);
            }

            Date signDate = null;
            try { // TSP проверка
                TimeStampToken tsp = CMSUtil.getTimestampToken(signerInfo, currentProvider);
                // The signing date is read from the token before the token is validated, so it
                // stays set for the certificate check below even when validation fails; without a
                // token it remains null.
                signDate = tsp.getTimeStampInfo().getGenTime();
                TSPUtil.validateTimeStampToken(tsp, signerInfo.getSignature(), currentProvider);
                operationToResult.put(Utils.getI18nMessage("tsp.verifying.result"), SignVerResult.OK);
                // The formatted date is stored on the result only after the token validates.
                additionalSignInfo.setDate(simpleDateFormat.format(signDate));
            } catch (Exception e) {
                BundleLog.LOG.error("error during tsp validationg", e);
                additionalSignInfo.setTotalResult(SignVerResult.FAILED);
                operationToResult.put(Utils.getI18nMessage("tsp.verifying.result"), SignVerResult.FAILED);
            }
            // Signing certificates need both non-repudiation and digital-signature key usage. A
            // missing usage sets the total result to FAILED; the entry written here shares its key
            // with the certificate check below, which replaces it.
            if (certificate == null || !X509Util.containsKeyUsage(certificate, KeyUsageType.NONREPUDIATION)
                    || !X509Util.containsKeyUsage(certificate, KeyUsageType.DIGITAL_SIGNATURE)) {
                BundleLog.LOG.error("invalid sign cert key usage", new Exception());
                additionalSignInfo.setTotalResult(SignVerResult.FAILED);
                operationToResult.put(Utils.getI18nMessage("cert.verifying.result"), SignVerResult.FAILED);
            }
            // проверка ЭЦП
            try {
                // The type is checked here and again inside validateCertificate; the timestamp's
                // date, possibly null, sets the validation time.
                if (!X509Util.getKNCACertificateType(certificate).contains(signType)) {
                    throw new ClientException("invalid cert type");
                }
                VerifyX509CertifcateResult verifyX509CertifcateResult = validateCertificate(certificate, signDate, model);
                fillCertInfo(verifyX509CertifcateResult, operationToResult, signDate, signerName);
                operationToResult.put(Utils.getI18nMessage("cert.verifying.result"), SignVerResult.OK);
            } catch (Exception e) {
                BundleLog.LOG.error("error during sign cert checking", e);
                additionalSignInfo.setTotalResult(SignVerResult.FAILED);
                operationToResult.put(Utils.getI18nMessage("cert.verifying.result"), SignVerResult.FAILED);
            }

            // A null total means no step set FAILED, so the signer counts as OK.
            if (additionalSignInfo.getTotalResult() == null) {
                additionalSignInfo.setTotalResult(SignVerResult.OK);
            }
            additionalSignInfo.setOperationToResult(operationToResult);
            signersAddInfo.add(additionalSignInfo);
        }
        // Results replace whatever the model held, one entry per signer in the order the signers
        // were listed.
        model.setSignVerResults(signersAddInfo);
    }

    private void fillCertInfo(VerifyX509CertifcateResult verifyX509CertifcateResult, Map<String, Object> operationToResult,
                              Date signDate, String signerName) throws CertificateParsingException {
        // Runs only after a successful certificate check and appends display fields after the step
        // outcomes already in the ordered map; BIN and role are added only for non-personal
        // certificates.
        X509Certificate cert = verifyX509CertifcateResult.getX509Certificate();
        operationToResult.put(Utils.getI18nMessage("signer"), signerName);
        operationToResult.put(Utils.getI18nMessage("iin"), verifyX509CertifcateResult.getIin());
        if (!verifyX509CertifcateResult.isPersonCert()) {
            operationToResult.put(Utils.getI18nMessage("bin"), verifyX509CertifcateResult.getBin());
            String authority = null;
            // The first OID in this list that the certificate carries picks the role label; if it
            // carries none, the role entry is stored as null.
            if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.2.1")) {
                authority = Utils.getI18nMessage("nca.administrator");
            } else if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.2.2")) {
                authority = Utils.getI18nMessage("nca.manager");
            } else if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.2.3")) {
                authority = Utils.getI18nMessage("nca.operator");
            } else if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.2.1")) {
                authority = Utils.getI18nMessage("nca.first.leader");
            } else if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.2.2")) {
                authority = Utils.getI18nMessage("nca.sign.rights");
            } else if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.2.3")) {
                authority = Utils.getI18nMessage("nca.fin.doc.sign.rights");
            } else if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.2.4")) {
                authority = Utils.getI18nMessage("nca.human.resource");
            } else if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.2.5")) {
                authority = Utils.getI18nMessage("nca.org.employee");
            } else if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.2.6")) {
                authority = Utils.getI18nMessage("nca.iis");
            }
            operationToResult.put(Utils.getI18nMessage("nca.role"), authority);
        }
        operationToResult.put(Utils.getI18nMessage("cert.sn"), verifyX509CertifcateResult.getSerialNumber());
        // The validity period is shown as its start and end joined by " - " in the shared format.
        String from = simpleDateFormat.format(cert.getNotBefore());
        String to = simpleDateFormat.format(cert.getNotAfter());
        operationToResult.put(Utils.getI18nMessage("cert.exp.date"), from + " - " + to);

        // A signer without a usable timestamp gets a null signing date.
        operationToResult.put(Utils.getI18nMessage("sign.date"), signDate == null ? null : simpleDateFormat.format(signDate));
    }

    /**
     * Загрузка списка УЦ в локальное поле
     */
    private Collection<X509Certificate> getCaCertList() {
        // Null means not loaded yet. The list is assigned before loading, so a failed or partial
        // load stays cached and is not retried.
        if (caCertList == null) {
            caCertList = new ArrayList<>();
            char[] pwd = "123456".toCharArray();
            // The keystore is read from the classpath root; a missing resource or a load error
            // ends in the catch with whatever certificates were already added.
            try (InputStream in = Controller.class.getResource("/keystore.jks").openStream()) {
                KeyStore store = KeyStore.getInstance("JKS", BundleProvider.KALKAN.getProvider());
                store.load(in, pwd);
                Enumeration<String> aliases = store.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) store.getCertificate(alias);
                    // Entries for which the store returns no certificate are skipped.
                    if (cert != null) {
                        caCertList.add(cert);
                    }
                }
            } catch (Exception x) {
                BundleLog.LOG.error(x.getMessage(), x);
            }
        }
        return caCertList;
    }

    private Map<X500Principal, X509Certificate> getCaCertsMap() {
        // Кэшируем сертификаты, чтобы не строить карту каждый раз
        if (caCertsMap == null) {
            // Certificates that share a subject overwrite each other, so the one enumerated last
            // wins.
            caCertsMap = new HashMap<>();
            for (X509Certificate caCert : getCaCertList()) {
                caCertsMap.put(caCert.getSubjectX500Principal(), caCert);
            }
        }
        return caCertsMap;
    }
}

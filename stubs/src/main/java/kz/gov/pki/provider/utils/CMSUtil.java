// Stand-in for the crypto library's CMSUtil: making CAdES signatures and adding time-stamps, handing on to Bouncy Castle.
package kz.gov.pki.provider.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.tsp.TimeStampToken;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Builds CAdES-BES signed data with SHA256withRSA through Bouncy Castle, adding a
 * signing-certificate-v2 signed attribute that holds the SHA-256 hash of the signer's certificate,
 * and adding the signer's chain. applyCAdEST asks the TSA named by the system property
 * stub.tsa.url for a token over each signer's signature value, adds that token as an unsigned
 * attribute, and swaps in the stamped signers. The request goes out as an HTTP GET whose last path
 * segment is the URL-encoded base64 of the DER request. Connect and read timeouts are 15 seconds,
 * and the reply needs status 200 and a content type starting application/timestamp-reply.
 * parseAsCMS reads the input as DER when its first byte is 0x30, and otherwise as base64 with any
 * PEM armour lines removed. Signing and time-stamp failures are thrown as ProviderUtilException
 * with codes such as CMS_SIGN_ERROR, TSA_CONNECTION_ERROR and TSA_RESPONSE_NOT_VALID.
 */
public final class CMSUtil {

    /** System property with the TSA URL. */
    private static final String TSA_URL_PROPERTY = "stub.tsa.url";

    private static final int TIMEOUT_MS = 15000;

    private CMSUtil() {
    }

    /**
     * CAdES-BES with SHA256withRSA: a signing-certificate-v2 signed attribute (SHA-256 hash of the
     * signer's certificate) and the signer's chain. {@code attached} encapsulates the data.
     */
    public static CMSSignedData createCAdES(SigningEntity entity, byte[] data, boolean attached, Provider provider)
            throws ProviderUtilException {
        try {
            X509Certificate cert = entity.getCertificate();
            byte[] certHash = MessageDigest.getInstance(NISTObjectIdentifiers.id_sha256.getId(), provider)
                    .digest(cert.getEncoded());
            ESSCertIDv2 certId = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash);
            Attribute signingCertV2 = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2[] {certId})));

            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider).build(entity.getKey());
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
                            new AttributeTable(new DERSet(signingCertV2))))
                    .build(signer, cert));
            gen.addCertificates(new JcaCertStore(Arrays.asList(entity.getCertificateChain())));
            return new CMSSignedData(gen.generate(new CMSProcessableByteArray(data), attached));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CMS_SIGN_ERROR, e);
        }
    }

    /**
     * CAdES-T: adds to each signer an unsigned signature-time-stamp attribute from the TSA at the
     * system property {@code stub.tsa.url}, over the profile's hash of the signer's signature value.
     */
    public static CMSSignedData applyCAdEST(CMSSignedData cms, SigningEntity entity, TSAProfile profile, Provider provider)
            throws ProviderUtilException {
        String tsaUrl = System.getProperty(TSA_URL_PROPERTY);
        if (tsaUrl == null || tsaUrl.isEmpty()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSA_URL_NOT_DEFINED);
        }
        org.bouncycastle.cms.CMSSignedData bc = cms.toBC();
        List<org.bouncycastle.cms.SignerInformation> stamped = new ArrayList<>();
        for (org.bouncycastle.cms.SignerInformation si : bc.getSignerInfos().getSigners()) {
            org.bouncycastle.tsp.TimeStampToken token = requestTimeStamp(tsaUrl, si.getSignature(), profile, provider);
            AttributeTable unsigned = si.getUnsignedAttributes();
            ASN1EncodableVector v = unsigned == null ? new ASN1EncodableVector() : unsigned.toASN1EncodableVector();
            v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(token.toCMSSignedData().toASN1Structure())));
            stamped.add(org.bouncycastle.cms.SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(v)));
        }
        return new CMSSignedData(org.bouncycastle.cms.CMSSignedData.replaceSigners(bc, new SignerInformationStore(stamped)));
    }

    /**
     * Parses signed data given as DER, or as base64 (PEM armour allowed).
     */
    public static CMSSignedData parseAsCMS(byte[] cms) throws CMSException {
        if (cms == null || cms.length == 0) {
            throw new CMSException("no CMS data");
        }
        if ((cms[0] & 0xff) == 0x30) {
            return new CMSSignedData(cms);
        }
        byte[] der;
        try {
            String text = new String(cms, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "");
            der = Base64.getMimeDecoder().decode(text.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new CMSException("not CMS signed data", e);
        }
        return new CMSSignedData(der);
    }

    /**
     * The signer's signature-time-stamp token.
     */
    public static TimeStampToken getTimestampToken(SignerInformation signer, Provider provider) throws ProviderUtilException {
        AttributeTable unsigned = signer.toBC().getUnsignedAttributes();
        Attribute attr = unsigned == null ? null : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attr == null || attr.getAttrValues().size() == 0) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSP_TOKEN_NOT_FOUND);
        }
        try {
            return new TimeStampToken(new org.bouncycastle.tsp.TimeStampToken(
                    ContentInfo.getInstance(attr.getAttrValues().getObjectAt(0))));
        } catch (TSPException | IOException | RuntimeException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSP_TOKEN_NOT_VALID, e);
        }
    }

    private static org.bouncycastle.tsp.TimeStampToken requestTimeStamp(String tsaUrl, byte[] signature,
            TSAProfile profile, Provider provider) throws ProviderUtilException {
        TimeStampRequest request;
        try {
            String hashOid = profile.getHashAlgorithm().getOid();
            byte[] imprint = MessageDigest.getInstance(hashOid, provider).digest(signature);
            TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
            gen.setReqPolicy(new ASN1ObjectIdentifier(profile.getTsaPolicy().getPolicyOid()));
            gen.setCertReq(true);
            request = gen.generate(new ASN1ObjectIdentifier(hashOid), imprint, new BigInteger(64, new SecureRandom()));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSA_RESPONSE_NOT_VALID, e);
        }
        byte[] reply;
        try {
            reply = send(tsaUrl, request.getEncoded());
        } catch (IOException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSA_CONNECTION_ERROR, e);
        }
        try {
            TimeStampResponse response = new TimeStampResponse(reply);
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new TSPException("TSA refused: " + response.getStatusString());
            }
            return response.getTimeStampToken();
        } catch (TSPException | IOException | RuntimeException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSA_RESPONSE_NOT_VALID, e);
        }
    }

    /** GET: URL-encoded base64 of the request as one path segment. */
    private static byte[] send(String tsaUrl, byte[] request) throws IOException {
        String base = tsaUrl.endsWith("/") ? tsaUrl : tsaUrl + "/";
        String segment = URLEncoder.encode(Base64.getEncoder().encodeToString(request), "UTF-8");
        HttpURLConnection con = (HttpURLConnection) new URL(base + segment).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("TSA HTTP status " + con.getResponseCode());
            }
            String type = con.getContentType();
            if (type == null || !type.startsWith("application/timestamp-reply")) {
                throw new IOException("TSA content type " + type);
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        } finally {
            con.disconnect();
        }
    }
}

// Stand-in for the NCA's online services: an OCSP responder and an RFC 3161 timestamp server, on loopback.
package layerhost;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * One loopback HTTP server with {@code /ocsp} (status from {@code /pki/revoked.txt}, signed by the test CA,
 * no embedded certificates) and {@code /tsa} (tokens signed by the test TSA key). Both take the DER request
 * as URL-encoded base64 in the path segment after {@code /ocsp/} or {@code /tsa/} (GET).
 */
public final class NcaServices {

    public static final String OCSP_URL_PROP = "knca.ocspresponderURL";
    public static final String TSA_URL_PROP = "stub.tsa.url";
    private static final char[] PASSWORD = "123456".toCharArray();

    private static HttpServer server;

    private final PrivateKey caKey;
    private final X509CertificateHolder caCert;
    private final PrivateKey tsaKey;
    private final X509Certificate tsaCert;
    private final Set<BigInteger> revoked = new HashSet<>();
    private final DigestCalculatorProvider digests;
    private final AtomicLong tsaSerial = new AtomicLong(System.currentTimeMillis());

    private NcaServices() throws Exception {
        KeyStore ca = load("/pki/ca.p12");
        caKey = (PrivateKey) ca.getKey("ca", PASSWORD);
        caCert = new JcaX509CertificateHolder((X509Certificate) ca.getCertificate("ca"));
        KeyStore tsa = load("/pki/tsa.p12");
        tsaKey = (PrivateKey) tsa.getKey("tsa", PASSWORD);
        tsaCert = (X509Certificate) tsa.getCertificate("tsa");
        try (InputStream in = NcaServices.class.getResourceAsStream("/pki/revoked.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.US_ASCII).split("\\s+")) {
                if (!line.isEmpty()) {
                    revoked.add(new BigInteger(line, 16));
                }
            }
        }
        digests = new JcaDigestCalculatorProviderBuilder().build();
    }

    /**
     * Starts the server unless both URL properties are set, then sets each unset one to this server.
     */
    public static synchronized void startUnlessConfigured() {
        if (server != null || (System.getProperty(OCSP_URL_PROP) != null && System.getProperty(TSA_URL_PROP) != null)) {
            return;
        }
        try {
            NcaServices services = new NcaServices();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/ocsp", ex -> services.handle(ex, "/ocsp", "application/ocsp-response", services::ocsp));
            s.createContext("/tsa", ex -> services.handle(ex, "/tsa", "application/timestamp-reply", services::tsa));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "nca-services");
                t.setDaemon(true);
                return t;
            }));
            // started from a daemon thread, so the server's dispatcher thread is a daemon too
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            String base = "http://127.0.0.1:" + s.getAddress().getPort();
            if (System.getProperty(OCSP_URL_PROP) == null) {
                System.setProperty(OCSP_URL_PROP, base + "/ocsp");
            }
            if (System.getProperty(TSA_URL_PROP) == null) {
                System.setProperty(TSA_URL_PROP, base + "/tsa");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the OCSP/TSA stand-ins: " + e, e);
        }
    }

    private interface Answer {
        byte[] answer(byte[] request) throws Exception;
    }

    private void handle(HttpExchange ex, String context, String contentType, Answer answer) throws IOException {
        try {
            String segment = ex.getRequestURI().getRawPath().substring(context.length());
            segment = segment.startsWith("/") ? segment.substring(1) : segment;
            // a literal '+' is base64, not a space; URL-encoded ones arrive as %2B
            byte[] request = Base64.getDecoder().decode(
                    URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            byte[] reply = answer.answer(request);
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        } catch (Exception e) {
            System.err.println("NCA service stand-in: bad request to " + context + ": " + e);
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    private byte[] ocsp(byte[] der) throws Exception {
        OCSPReq req;
        try {
            req = new OCSPReq(der);
        } catch (IOException e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        Date now = new Date();
        Date next = new Date(now.getTime() + 10 * 60 * 1000);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caCert.getSubject()));
        for (Req r : req.getRequestList()) {
            CertificateID id = r.getCertID();
            CertificateStatus status;
            if (!id.matchesIssuer(caCert, digests)) {
                status = new UnknownStatus();
            } else if (revoked.contains(id.getSerialNumber())) {
                // The revocation time is the moment of the query and the reason is always
                // keyCompromise, because revoked.txt holds only serial numbers; an OCSP responder
                // following RFC 6960 reports the time and reason recorded when the certificate was
                // actually revoked.
                status = new RevokedStatus(now, CRLReason.keyCompromise);
            } else {
                status = CertificateStatus.GOOD;
            }
            builder.addResponse(id, status, now, next);
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKey);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer, null, now)).getEncoded();
    }

    private byte[] tsa(byte[] der) throws Exception {
        TimeStampRequest req = new TimeStampRequest(der);
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCert),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), req.getReqPolicy());
        tokens.addCertificates(new JcaCertStore(List.of(tsaCert))); // sent only when the request has certReq
        TimeStampResponseGenerator gen = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        // a request that fails the checks gets a rejection response
        return gen.generate(req, BigInteger.valueOf(tsaSerial.incrementAndGet()), new Date()).getEncoded();
    }

    private static KeyStore load(String resource) throws Exception {
        try (InputStream in = NcaServices.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("missing resource " + resource);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            return ks;
        }
    }
}

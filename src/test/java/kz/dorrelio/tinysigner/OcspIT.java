/*
 * Checks that signing refuses OCSP answers that are stale, not yet valid, lack a next update,
 * report unknown status or are signed by a key other than the CA's, and that a responder which
 * never answers fails as well. A local HTTP server plays the responder: the system property naming
 * the responder URL points at it, and for each case the answer maker in a shared slot is swapped
 * before Sign is clicked. All cases share one signing window with one opened key, and each refusal
 * is read from the message dialog. Cancel finally ends the pending call with code 2.
 */
package kz.dorrelio.tinysigner;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Future;

import javax.swing.JFrame;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;

/**
 * The OCSP answer must be signed by the issuer CA and fall inside its time window.
 */
public class OcspIT {
    private static final long MINUTE = 60_000;

    @After
    public void closeWindows() throws Exception {
        Desk.closeWindows();
    }

    /** An OCSP answer for the request's certificate, made as given. */
    interface Answer {
        OCSPResp make(OCSPReq request) throws Exception;
    }

    /**
     * thisUpdate and nextUpdate are offsets in milliseconds from the moment the answer is made, so
     * -20 and -10 minutes give a window that closed ten minutes ago, and a null nextUpdate leaves
     * that field out. The responder id is always the CA subject, so only the signature marks a
     * foreign signer.
     */
    static Answer answer(PrivateKey signer, CertificateStatus status, long thisUpdate, Long nextUpdate) throws Exception {
        return request -> {
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new JcaX509CertificateHolder(ca()).getSubject()));
            long now = System.currentTimeMillis();
            // Answers only for the first certificate in the request.
            builder.addResponse(request.getRequestList()[0].getCertID(), status, new Date(now + thisUpdate),
                    nextUpdate == null ? null : new Date(now + nextUpdate), null);
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer), null, new Date()));
        };
    }

    static KeyStore caStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(Desk.PKI, "ca.p12"))) {
            store.load(in, Desk.PASSWORD.toCharArray());
        }
        return store;
    }

    static X509Certificate ca() throws Exception {
        return (X509Certificate) caStore().getCertificate("ca");
    }

    @Test
    public void answersOutsideTheTimeWindowUnknownOrNotByTheCaAreRefused() throws Exception {
        PrivateKey caKey = (PrivateKey) caStore().getKey("ca", Desk.PASSWORD.toCharArray());
        // Each row pairs an answer maker with the reason expected after the signing-error prefix;
        // the last row signs with a freshly generated RSA key instead of the CA key.
        Object[][] cases = {
                {answer(caKey, CertificateStatus.GOOD, -20 * MINUTE, -10 * MINUTE), "NEXT_UPDATE_NOT_SATISFIED"},
                {answer(caKey, CertificateStatus.GOOD, 10 * MINUTE, 20 * MINUTE), "THIS_UPDATE_NOT_SATISFIED"},
                {answer(caKey, CertificateStatus.GOOD, -10 * MINUTE, null), "ALLOWED_PERIOD_NOT_SATISFIED"},
                {answer(caKey, new UnknownStatus(), 0, 10 * MINUTE), "Статус сертификата неизвестен"},
                {answer(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(), CertificateStatus.GOOD, 0, 10 * MINUTE),
                        "Ответ OCSP не прошёл проверку"}};
        // One-element holder read by the server thread, so the test can swap the answer between
        // clicks.
        Answer[] current = new Answer[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The request is taken from the path after the leading slash and Base64-decoded;
                // any failure while parsing or building becomes a 500 with no body.
                String request = exchange.getRequestURI().getPath().substring(1);
                byte[] body = current[0].make(new OCSPReq(Base64.getDecoder().decode(request))).getEncoded();
                exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        Desk.host();
        String responder = System.getProperty("knca.ocspresponderURL");
        try {
            System.setProperty("knca.ocspresponderURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            Future<String> signing = SignIT.signFile(SignIT.parameters("cms"));
            JFrame window = Desk.signingWindow();
            Desk.openKey(window, "person-sign.p12", Desk.PASSWORD);
            for (Object[] refusal : cases) {
                current[0] = (Answer) refusal[0];
                // The window and its opened key are reused across cases, so each case waits for
                // Sign to be enabled again after the previous refusal.
                Desk.waitFor("Sign enabled", Desk.button(window, "Подписать")::isEnabled);
                Desk.click(Desk.button(window, "Подписать"));
                assertEquals("Ошибка подписания: " + refusal[1], Desk.message());
            }
            // A socket with backlog 1 that is never accepted takes the connection but sends
            // nothing back, which the signing reports as a certificate check error.
            try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                System.setProperty("knca.ocspresponderURL", "http://127.0.0.1:" + silent.getLocalPort() + "/");
                Desk.waitFor("Sign enabled", Desk.button(window, "Подписать")::isEnabled);
                Desk.click(Desk.button(window, "Подписать"));
                assertEquals("Ошибка подписания: Ошибка проверки сертификата", Desk.message());
            }
            Desk.click(Desk.button(window, "Отмена"));
            // Even after refusals, cancelling still answers the pending call, with code 2.
            assertEquals(2, Desk.answer(signing).getInt("errorCode"));
        } finally {
            // Restores the responder URL saved before the test, even when an assertion fails.
            System.setProperty("knca.ocspresponderURL", responder);
            server.stop(0);
        }
    }
}

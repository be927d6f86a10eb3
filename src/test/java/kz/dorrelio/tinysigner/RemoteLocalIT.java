/*
 * Integration tests for signing a document fetched over HTTP, one picked from disk, and one
 * streamed in through downloadProgress calls, with checks on the error codes along the way. A
 * loopback HttpServer is started once for the class on a free port, and its base URL is kept in a
 * static field that the URL-based tests build on. Each test sends a JSON request through Desk,
 * drives the signing window, and reads the answer from the returned future. Desk.closeWindows runs
 * after every test.
 */
package kz.dorrelio.tinysigner;

import static kz.dorrelio.tinysigner.Desk.all;
import static kz.dorrelio.tinysigner.Desk.button;
import static kz.dorrelio.tinysigner.Desk.call;
import static kz.dorrelio.tinysigner.Desk.chooseFile;
import static kz.dorrelio.tinysigner.Desk.click;
import static kz.dorrelio.tinysigner.Desk.message;
import static kz.dorrelio.tinysigner.Desk.request;
import static kz.dorrelio.tinysigner.Desk.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.cms.CMSSignedData;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files from a URL, from the user's disk, and from a page that reports its own download progress.
 */
public class RemoteLocalIT {
    /**
     * Created in serve and stopped in stop, so one server lives for the whole class.
     */
    private static HttpServer server;
    private static String base;

    @After
    public void closeWindows() throws Exception {
        Desk.closeWindows();
    }

    /**
     * Counted down once the /endless write loop ends with an exception, which is how
     * cancelStopsADownloadOfUnknownLength learns that the client dropped the connection. It is
     * static and never reset, so only the first close counts within a run of the class.
     */
    private static final CountDownLatch ENDLESS_CLOSED = new CountDownLatch(1);

    /** Serves /doc.txt ("Hello") and /endless (no length, never ends); any other /NNN answers HTTP status NNN. */
    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the OS pick any free port on loopback, and a backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so /404 becomes 404 and /doc.txt becomes doc.txt.
            String path = exchange.getRequestURI().getPath().substring(1);
            boolean file = path.equals("doc.txt");
            // Any path other than doc.txt must be an integer, or parseInt throws inside the
            // handler. For example, /503 sends status 503 with length -1, which in HttpServer
            // means no body.
            exchange.sendResponseHeaders(file ? 200 : Integer.parseInt(path), file ? SignIT.HELLO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file ? SignIT.HELLO : new byte[0]);
            }
        });
        // The longer context path wins over /, so /endless reaches this handler and not the status
        // one.
        server.createContext("/endless", exchange -> {
            // Length 0 selects chunked encoding, so the client never learns a total size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes 1 KiB roughly every 10 ms until a write fails, which happens once the
                // client closes the connection, or until the thread is interrupted.
                while (true) {
                    out.write(new byte[1024]);
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                ENDLESS_CLOSED.countDown();
            }
        });
        // A cached pool is used because an endless response holds its thread; on the default
        // executor it would block every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Builds signFileUrl parameters. org.json's put with a null value leaves the key out, and
     * eachMethodRefusesMissingParameters relies on that.
     */
    static JSONObject url(String url) {
        return new JSONObject().put("processId", "url").put("signMethod", "cms").put("filename", "doc.txt").put("url", url);
    }

    /**
     * Decodes the base64 CMS and requires its encapsulated content to be exactly HELLO, so only
     * attached signatures pass.
     */
    static void assertAttachedHello(String signature) throws Exception {
        assertArrayEquals(SignIT.HELLO, (byte[]) new CMSSignedData(Base64.getDecoder().decode(signature)).getSignedContent().getContent());
    }

    @Test
    public void signFileUrlDownloadsAndSigns() throws Exception {
        Future<String> answer = send(request("signFileUrl", url(base + "doc.txt")));
        JFrame window = Desk.signingWindow();
        // Waits for a label ending in the download-complete text, so signing starts only after the
        // whole body has arrived.
        Desk.waitFor("download done", () -> all(window, JLabel.class).stream().anyMatch(l -> l.getText().endsWith("загрузка завершена")));
        assertAttachedHello(Desk.signedData(answer, window, "person-sign.p12"));
    }

    @Test
    public void cancelStopsADownloadOfUnknownLength() throws Exception {
        // /endless never finishes, so Cancel is the only way out of the window.
        Future<String> answer = send(request("signFileUrl", url(base + "endless")));
        click(button(Desk.signingWindow(), "Отмена"));
        assertEquals(2, Desk.answer(answer).getInt("errorCode"));
        // Cancelling must also drop the HTTP connection: the server thread sees a failed write and
        // releases the latch within 30 seconds.
        assertTrue(ENDLESS_CLOSED.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void serverErrorsAndBadUrlsAnswerTheirCodes() throws Exception {
        // Each pair is {HTTP status, expected errorCode}. For example, {503, 6} requests base +
        // 503, the server answers with status 503, and the answer must carry code 6.
        int[][] statusToCode = {{404, 4}, {403, 3}, {500, 5}, {503, 6}, {418, 8}};
        for (int[] pair : statusToCode) {
            Future<String> answer = send(request("signFileUrl", url(base + pair[0])));
            // message() is called before each answer is read, because a failed download shows a
            // message first.
            message();
            assertEquals(pair[1], Desk.answer(answer).getInt("errorCode"));
        }
        // The host's single 70-letter label exceeds the 63-character DNS label limit, so it cannot
        // resolve and must answer code 1.
        assertEquals(1, Desk.answer(send(request("signFileUrl", url("http://" + "a".repeat(70) + ".kz/a.txt")))).getInt("errorCode"));
        // Text that is not a URL at all answers 17, not the code for an unreachable host.
        assertEquals(17, Desk.answer(send(request("signFileUrl", url("not a url")))).getInt("errorCode"));
    }

    @Test
    public void signFileLocalSignsTheChosenFile() throws Exception {
        // A real temp file holding HELLO, so both its name and its content can be checked in the
        // answer.
        File file = File.createTempFile("local", ".txt");
        Files.write(file.toPath(), SignIT.HELLO);
        Future<String> answer = send(request("signFileLocal", new JSONObject().put("processId", "local").put("signMethod", "cms")));
        chooseFile(file);
        // For signFileLocal the data is itself a JSON object with filename and signature, not a
        // bare base64 string.
        JSONObject data = new JSONObject(Desk.signedData(answer, Desk.signingWindow(), "person-sign.p12"));
        assertEquals(file.getName(), data.getString("filename"));
        assertAttachedHello(data.getString("signature"));

        answer = send(request("signFileLocal", new JSONObject().put("processId", "local").put("signMethod", "cms")));
        // Dismissing the file chooser answers 2, the same code Cancel gives elsewhere.
        chooseFile(null);
        assertEquals(2, Desk.answer(answer).getInt("errorCode"));
        // Method pdf answers 12 once the .txt file has been chosen.
        answer = send(request("signFileLocal", new JSONObject().put("processId", "local").put("signMethod", "pdf")));
        chooseFile(file);
        assertEquals(12, Desk.answer(answer).getInt("errorCode"));
    }

    /**
     * Reports 5120 of 10240 bytes; divided by 1024 these show in the window as 5.00 of 10.00 KB.
     */
    static JSONObject progress(String processId, String operation) {
        return new JSONObject().put("processId", processId).put("signMethod", "cms").put("filename", "big.txt")
                .put("operation", operation).put("totalSize", 10240).put("byteDownloaded", 5120);
    }

    @Test
    public void downloadProgressMovesTheWindowThenSigns() throws Exception {
        // An update answers at once with 0 and opens the window, which is why call is used rather
        // than send.
        assertEquals(0, call(request("downloadProgress", progress("progress", "update"))).getInt("errorCode"));
        JFrame window = Desk.signingWindow();
        // The pattern accepts either a point or a comma as the decimal separator.
        Desk.waitFor("progress", () -> all(window, JLabel.class).stream().anyMatch(l -> l.getText().matches("Загружено 5[.,]00 из 10[.,]00 КБ")));
        // A pdf operation is sent and only its answer is awaited; its code is not checked.
        Desk.answer(send(request("downloadProgress", progress("progress", "pdf"), "base64,SGVsbG8=")));
        // The sign operation carries the whole file and is answered only after the window has
        // signed.
        Future<String> answer = send(request("downloadProgress", progress("progress", "sign"), "base64," + Base64.getEncoder().encodeToString(SignIT.HELLO)));
        assertAttachedHello(Desk.signedData(answer, window, "person-sign.p12"));
    }

    @Test
    public void downloadProgressAnswersTheCancelOnTheNextCall() throws Exception {
        assertEquals(0, call(request("downloadProgress", progress("cancelled", "update"))).getInt("errorCode"));
        click(button(Desk.signingWindow(), "Отмена"));
        // The window must be closed before the next call for the cancel to be reported.
        Desk.waitFor("window closed", Desk::noSigningWindow);
        // The cancel is reported on the next downloadProgress call for the same processId, not at
        // the moment of the click.
        assertEquals(2, call(request("downloadProgress", progress("cancelled", "update"))).getInt("errorCode"));
        // With no window left open, upModuleWindow answers 14; SignIT shows it answering 0 while a
        // window is open.
        assertEquals(14, call("{\"method\":\"upModuleWindow\",\"args\":[\"{}\"]}").getInt("errorCode"));
    }

    @Test
    public void eachMethodRefusesMissingParameters() throws Exception {
        // Each line leaves out one required field and expects 15: url here, signMethod next,
        // processId for tsAuth, and operation last.
        assertEquals(15, call(request("signFileUrl", url(null).put("filename", "doc.txt"))).getInt("errorCode"));
        assertEquals(15, call(request("signFileLocal", new JSONObject().put("processId", "local"))).getInt("errorCode"));
        assertEquals(15, call(request("tsAuth", new JSONObject().put("signMethod", "auth"), "{}")).getInt("errorCode"));
        assertEquals(15, call(request("downloadProgress", progress("progress", null))).getInt("errorCode"));
    }
}

/*
 * Exercises signing of files that may already carry signatures, PDF and CMS, through the real
 * window. Each test sends signFile on a pool thread, finds the signing window, and then signs with
 * a key from the PKI directory or reads the signers dialog, whose two tables give each signer's
 * row and the checks for the selected row. A PDF is signed again and again to check that the
 * earlier bytes stay a prefix, and CMS inputs are altered or built without a timestamp or
 * certificate to see which check fails and that Sign stays disabled. Cancel ends a call with code
 * 2, refused input with 12.
 */
package kz.dorrelio.tinysigner;

import static kz.dorrelio.tinysigner.Desk.PASSWORD;
import static kz.dorrelio.tinysigner.Desk.all;
import static kz.dorrelio.tinysigner.Desk.button;
import static kz.dorrelio.tinysigner.Desk.click;
import static kz.dorrelio.tinysigner.Desk.message;
import static kz.dorrelio.tinysigner.Desk.onEdt;
import static kz.dorrelio.tinysigner.Desk.openKey;
import static kz.dorrelio.tinysigner.Desk.request;
import static kz.dorrelio.tinysigner.Desk.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Files that may hold signatures: PDF and .cms are verified, their signers shown, then signed.
 */
public class PdfCmsIT {

    @After
    public void closeWindows() throws Exception {
        Desk.closeWindows();
    }

    static final String SHOW_SIGNERS = "Показать подписи";

    /**
     * The process id is derived from the filename, and the content goes as a second arg of
     * "base64," followed by the encoded bytes.
     */
    static Future<String> signFile(String signMethod, String filename, byte[] content) throws Exception {
        return send(request("signFile", new JSONObject().put("processId", "p-" + filename).put("signMethod", signMethod)
                .put("filename", filename), "base64," + Base64.getEncoder().encodeToString(content)));
    }

    /**
     * Decodes the Base64 data of a successful answer into the signed file's bytes.
     */
    static byte[] sign(Future<String> answer, JFrame window, String p12) throws Exception {
        return Base64.getDecoder().decode(Desk.signedData(answer, window, p12));
    }

    /** Opens the signers dialog; returns each signer's row of the upper table with its details. */
    static Map<String, Map<String, String>> signers(JFrame window) throws Exception {
        // The button is enabled only when the file state allows it and at least one verification
        // result exists, so the click waits for that.
        Desk.waitFor("signers button", button(window, SHOW_SIGNERS)::isEnabled);
        click(button(window, SHOW_SIGNERS));
        JDialog dialog = Desk.window(JDialog.class, d -> "Подписи в файле".equals(d.getTitle()));
        Map<String, Map<String, String>> signers = new HashMap<>();
        onEdt(() -> {
            List<JTable> tables = all(dialog, JTable.class);
            // Sorts by column count, widest first, to tell the signer table from the two-column
            // details table.
            tables.sort((a, b) -> b.getColumnCount() - a.getColumnCount());
            JTable upper = tables.get(0);
            JTable lower = tables.get(1);
            for (int row = 0; row < upper.getRowCount(); row++) {
                // The lower table is read right after each selection, since it lists the checks of
                // the selected signer.
                upper.setRowSelectionInterval(row, row);
                Map<String, String> details = new HashMap<>();
                for (int line = 0; line < lower.getRowCount(); line++) {
                    details.put(String.valueOf(lower.getValueAt(line, 0)), String.valueOf(lower.getValueAt(line, 1)));
                }
                // Column 2 holds the result text, and its rendered label must also carry an icon.
                details.put("result", String.valueOf(upper.getValueAt(row, 2)));
                JLabel icon = (JLabel) upper.prepareRenderer(upper.getCellRenderer(row, 2), row, 2);
                assertNotNull(icon.getIcon());
                signers.put(String.valueOf(upper.getValueAt(row, 0)), details);
            }
            // A toggling change on the selected cell clears the selection; the assert checks that
            // the table accepts an empty selection.
            upper.changeSelection(upper.getSelectedRow(), 0, true, false);
            assertEquals(-1, upper.getSelectedRow());
            return null;
        });
        click(button(dialog, "Закрыть"));
        return signers;
    }

    /**
     * A one-page empty PDF saved to memory.
     */
    static byte[] blankPdf() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            document.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void pdfIsSignedIncrementallyAndItsSignersAreShown() throws Exception {
        byte[] blank = blankPdf();
        Future<String> answer = signFile("pdf", "doc.pdf", blank);
        byte[] once = sign(answer, Desk.signingWindow(), "person-sign.p12");
        // An incremental signature appends to the file, so the unsigned bytes must be an exact
        // prefix of the result.
        assertArrayEquals(blank, Arrays.copyOf(once, blank.length));
        try (PDDocument document = PDDocument.load(once)) {
            PDSignature signature = document.getSignatureDictionaries().get(0);
            // Rebuilds the detached CMS from the signature's byte ranges and contents to check it
            // with SignIT.assertCadesT.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(once)), signature.getContents(once));
            assertEquals(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED.getName(), signature.getSubFilter());
            SignIT.assertCadesT(cms);
        }

        // The once-signed file goes back in, so its first signer shows in the dialog before a
        // second key signs.
        answer = signFile("pdf", "doc.pdf", once);
        JFrame window = Desk.signingWindow();
        Map<String, String> person = signers(window).get("ТЕСТОВ ТЕСТ ТЕСТОВИЧ");
        assertEquals("OK", person.get("result"));
        assertEquals("123456789011", person.get("ИИН"));
        assertEquals("Успешно", person.get("Проверка метки времени"));
        // The person's certificate yields no BIN row among its checks.
        assertFalse(person.containsKey("БИН"));
        byte[] twice = sign(answer, window, "legal-sign.p12");

        answer = signFile("pdf", "doc.pdf", twice);
        window = Desk.signingWindow();
        Map<String, Map<String, String>> both = signers(window);
        assertEquals(2, both.size());
        Map<String, String> legal = both.get("ЮРИСТОВ ЮРИСТ ЮРИСТОВИЧ");
        assertEquals("123456789021", legal.get("БИН"));
        assertEquals("Первый руководитель", legal.get("Роль"));
        click(button(window, "Отмена"));
        assertEquals(2, Desk.answer(answer).getInt("errorCode"));
    }

    @Test
    public void pdfMethodRefusesOtherFiles() throws Exception {
        // The pdf method refuses a .txt name with code 12, before any window interaction.
        assertEquals(12, Desk.answer(signFile("pdf", "a.txt", "Hello".getBytes())).getInt("errorCode"));
    }

    @Test
    public void cmsFileIsVerifiedListedAndSigned() throws Exception {
        Future<String> answer = signFile("cms", "doc.txt.cms", SignIT.signHello("cms"));
        JFrame window = Desk.signingWindow();
        assertEquals("OK", signers(window).get("ТЕСТОВ ТЕСТ ТЕСТОВИЧ").get("result"));
        // The new signature keeps the original content attached.
        assertArrayEquals(SignIT.HELLO, (byte[]) new CMSSignedData(sign(answer, window, "person-sign.p12")).getSignedContent().getContent());
    }

    @Test
    public void openFileButtonHandsTheExtractedContentToTheDesktop() throws Exception {
        Future<String> answer = signFile("cms", "doc.txt.cms", SignIT.signHello("cms"));
        JFrame window = Desk.signingWindow();
        Desk.waitFor("file verified", button(window, "icons8-eye-18.png")::isEnabled);
        click(button(window, "icons8-eye-18.png"));
        // The message is a fixed prefix followed by the path of the file written with the
        // extracted content, which the test reads back.
        String shown = message();
        assertTrue(shown, shown.startsWith("Не удалось открыть файл "));
        File saved = new File(shown.substring("Не удалось открыть файл ".length()));
        // The saved name ends with _doc.txt: the .cms suffix of the request filename is dropped.
        assertTrue(saved.getName(), saved.getName().endsWith("_doc.txt"));
        assertArrayEquals(SignIT.HELLO, Files.readAllBytes(saved.toPath()));
        click(button(window, "Отмена"));
        assertEquals(2, Desk.answer(answer).getInt("errorCode"));
    }

    @Test
    public void changedContentOrMissingTimestampMakesTheSignatureInvalid() throws Exception {
        byte[] changed = SignIT.signHello("cms");
        // Changes the first byte of the attached content, so the signature no longer matches it.
        int at = indexOf(changed, SignIT.HELLO);
        changed[at] = 'J';
        assertInvalid(changed, "ТЕСТОВ ТЕСТ ТЕСТОВИЧ", "Проверка подписи");
        // A missing timestamp fails the timestamp check; with the certificate missing as well, the
        // signer is unnamed and certificate extraction fails.
        assertInvalid(untimestamped(true), "ТЕСТОВ ТЕСТ ТЕСТОВИЧ", "Проверка метки времени");
        assertInvalid(untimestamped(false), "Неизвестно", "Извлечение сертификата");
    }

    /**
     * Expects the invalid-signature message on opening, a FAILED result with the named check
     * marked as an error, and Sign still disabled after a key is opened and shown.
     */
    static void assertInvalid(byte[] cms, String signerName, String failedCheck) throws Exception {
        Future<String> answer = signFile("cms", "doc.txt.cms", cms);
        JFrame window = Desk.signingWindow();
        assertEquals("Одна или несколько подписей недействительны", message());
        Map<String, String> signer = signers(window).get(signerName);
        assertEquals("FAILED", signer.get("result"));
        assertEquals("Ошибка", signer.get(failedCheck));
        openKey(window, "person-sign.p12", PASSWORD);
        // Waits for the key owner label first, so a disabled Sign is not merely a key that is
        // still loading.
        Desk.waitFor("key loaded", () -> all(window, JLabel.class).stream().anyMatch(l -> "ТЕСТОВ ТЕСТ".equals(l.getText())));
        assertFalse(button(window, "Подписать").isEnabled());
        click(button(window, "Отмена"));
        assertEquals(2, Desk.answer(answer).getInt("errorCode"));
    }

    /** An attached CMS of "Hello" by the person's key, without a timestamp, with or without its certificate. */
    static byte[] untimestamped(boolean withCertificate) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(Desk.PKI, "person-sign.p12"))) {
            store.load(in, PASSWORD.toCharArray());
        }
        X509Certificate cert = (X509Certificate) store.getCertificate("key");
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .build("SHA256withRSA", (PrivateKey) store.getKey("key", PASSWORD.toCharArray()), cert));
        if (withCertificate) {
            generator.addCertificates(new JcaCertStore(List.of(cert)));
        }
        // SHA256withRSA with no timestamp attribute; true encapsulates the content in the CMS.
        return generator.generate(new CMSProcessableByteArray(SignIT.HELLO), true).getEncoded();
    }

    @Test
    public void aFileThatIsNotCmsIsRefused() throws Exception {
        // Bytes that are not CMS under a .cms name: a message appears in the window, then the call
        // ends with 12.
        Future<String> answer = signFile("cms", "doc.cms", "not a cms".getBytes());
        Desk.signingWindow();
        assertEquals("Ошибка извлечения файла из подписи", message());
        assertEquals(12, Desk.answer(answer).getInt("errorCode"));
    }

    /**
     * Linear search for the first occurrence of part; fails the test when it is absent.
     */
    static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }
}

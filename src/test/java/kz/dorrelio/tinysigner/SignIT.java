/*
 * Integration tests that sign HELLO through the real signing window with PKCS#12 files and check
 * the resulting CMS. They also cover the refusals the window shows for a wrong password, the wrong
 * key type, revoked or expired certificates and unmet requirements. parameters and signFile build
 * the request, signHello drives it to a decoded signature, and assertCadesT is the shared check
 * that the signer verifies, names its certificate and is timestamped over its signature value.
 * RemoteLocalIT and TokenIT reuse HELLO and these helpers, and Desk.closeWindows runs after each
 * test.
 */
package kz.dorrelio.tinysigner;

import static kz.dorrelio.tinysigner.Desk.PASSWORD;
import static kz.dorrelio.tinysigner.Desk.all;
import static kz.dorrelio.tinysigner.Desk.button;
import static kz.dorrelio.tinysigner.Desk.click;
import static kz.dorrelio.tinysigner.Desk.combo;
import static kz.dorrelio.tinysigner.Desk.message;
import static kz.dorrelio.tinysigner.Desk.onEdt;
import static kz.dorrelio.tinysigner.Desk.openKey;
import static kz.dorrelio.tinysigner.Desk.request;
import static kz.dorrelio.tinysigner.Desk.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Signing with a PKCS#12 key in the real window, and the checks the window makes on the key.
 */
public class SignIT {

    @After
    public void closeWindows() throws Exception {
        Desk.closeWindows();
    }

    /**
     * UTF-8 bytes of Hello; the other test classes compare their results against this array.
     */
    static final byte[] HELLO = "Hello".getBytes(StandardCharsets.UTF_8);

    /**
     * The processId is derived from the method, for example p-cms for cms.
     */
    static JSONObject parameters(String signMethod) {
        return new JSONObject().put("processId", "p-" + signMethod).put("signMethod", signMethod).put("filename", "a.txt");
    }

    static Future<String> signFile(JSONObject parameters) throws Exception {
        // The document is sent as the prefix base64 followed by a comma and the encoded bytes.
        return send(request("signFile", parameters, "base64," + Base64.getEncoder().encodeToString(HELLO)));
    }

    /** Signs "Hello" with the person's signature key and returns the answer's CMS. */
    static byte[] signHello(String signMethod) throws Exception {
        Future<String> answer = signFile(parameters(signMethod));
        return Base64.getDecoder().decode(Desk.signedData(answer, Desk.signingWindow(), "person-sign.p12"));
    }

    /** The signer verifies, names its certificate (signing-certificate-v2) and is timestamped. */
    static X509CertificateHolder assertCadesT(CMSSignedData cms) throws Exception {
        // Only the first signer is checked.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        // Looks up the signer's certificate inside the CMS by its SignerIdentifier; if the
        // certificate were not embedded, next() would throw here.
        X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
        assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
        // The timestamp token is the first value of the signer's unsigned signatureTimeStampToken
        // attribute; it is re-encoded and parsed as a CMS SignedData of its own.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        X509CertificateHolder tsa = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
        // validate throws if the TSA signature does not check, so no assert is needed here.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
        // The token must stamp the SHA-256 of the signature value itself, which ties the time to
        // this signature rather than to the content.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
        // Returns the signer certificate so callers can check its subject.
        return holder;
    }

    @Test
    public void cmsIsAttachedTimestampedAndTheKeyIsOfferedNextTime() throws Exception {
        CMSSignedData cms = new CMSSignedData(signHello("cms"));
        assertArrayEquals(HELLO, (byte[]) cms.getSignedContent().getContent());
        assertTrue(assertCadesT(cms).getSubject().toString().contains("IIN123456789011"));

        Future<String> next = signFile(parameters("cms"));
        JFrame window = Desk.signingWindow();
        // On the second request, combo 1 should preselect the key file used last time, given as an
        // absolute path.
        Desk.waitFor("last key path", () -> new File(Desk.PKI, "person-sign.p12").getAbsolutePath().equals(combo(window, 1).getSelectedItem()));
        click(button(window, "Отмена"));
        assertEquals(2, Desk.answer(next).getInt("errorCode"));
    }

    @Test
    public void aFilenameWithFoldersIsSigned() throws Exception {
        Future<String> answer = signFile(parameters("cms").put("filename", "docs/a.txt"));
        RemoteLocalIT.assertAttachedHello(Desk.signedData(answer, Desk.signingWindow(), "person-sign.p12"));
    }

    @Test
    public void detachedCmsCarriesNoContent() throws Exception {
        // detached_cms leaves the content out, so getSignedContent is null and verification needs
        // HELLO supplied back as a CMSProcessableByteArray.
        byte[] signature = signHello("detached_cms");
        assertNull(new CMSSignedData(signature).getSignedContent());
        assertCadesT(new CMSSignedData(new CMSProcessableByteArray(HELLO), signature));
    }

    @Test
    public void tsAuthSignsTheAuthDataWithTheAuthenticationKeyOnly() throws Exception {
        String auth = "{\"target\":\"portal\"}";
        // tsAuth takes the data as plain text without the base64 prefix that signFile uses.
        Future<String> answer = send(request("tsAuth", new JSONObject().put("processId", "auth").put("signMethod", "auth"), auth));
        JFrame window = Desk.signingWindow();
        openKey(window, "person-sign.p12", PASSWORD);
        // A store holding only a signing key is refused with a message that it has no
        // authentication key.
        assertEquals("В хранилище нет ключа для аутентификации", message());
        openKey(window, "person-auth.p12", PASSWORD);
        // Sign becomes enabled only once a usable key is loaded; waiting for it avoids clicking
        // too early.
        Desk.waitFor("Sign enabled", button(window, "Подписать")::isEnabled);
        click(button(window, "Подписать"));
        JSONObject response = Desk.answer(answer);
        assertEquals(0, response.getInt("errorCode"));
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(response.getString("data")));
        // The CMS is attached and carries exactly the UTF-8 bytes of the auth JSON.
        assertArrayEquals(auth.getBytes(StandardCharsets.UTF_8), (byte[]) cms.getSignedContent().getContent());
        assertCadesT(cms);
    }

    @Test
    public void upModuleWindowAnswersWhileTheWindowIsOpen() throws Exception {
        Future<String> answer = signFile(parameters("cms"));
        JFrame window = Desk.signingWindow();
        // While a window is open, upModuleWindow answers 0; StartIT shows 14 when none is open.
        assertEquals(0, Desk.call("{\"method\":\"upModuleWindow\",\"args\":[\"{}\"]}").getInt("errorCode"));
        click(button(window, "Отмена"));
        assertEquals(2, Desk.answer(answer).getInt("errorCode"));
    }

    @Test
    public void badPasswordWrongKeyTypeRevokedAndExpiredKeysAreRefused() throws Exception {
        Future<String> answer = signFile(parameters("cms"));
        JFrame window = Desk.signingWindow();
        // After a wrong password, a message is shown and combo 2 stays empty.
        openKey(window, "person-sign.p12", "654321");
        assertEquals("Неверный пароль", message());
        assertEquals(0, onEdt(() -> combo(window, 2).getItemCount()).intValue());
        openKey(window, "person-auth.p12", PASSWORD);
        assertEquals("В хранилище нет ключа для подписи", message());
        // Desk.sign returns the error text shown; revoked and expired certificates each get a
        // message of their own.
        assertEquals("Ошибка подписания: Сертификат отозван", Desk.sign(window, "revoked-sign.p12"));
        assertEquals("Ошибка подписания: Срок действия сертификата истёк", Desk.sign(window, "expired-sign.p12"));
        assertTrue(all(window, JLabel.class).stream().anyMatch(l -> Color.RED.equals(l.getForeground()) && l.getText().endsWith(")")));
        click(button(window, "Отмена"));
        assertEquals(2, Desk.answer(answer).getInt("errorCode"));
    }

    @Test
    public void requirementsTheKeyDoesNotMeetAreRefused() throws Exception {
        // Each row is {requirement key, value, key file, expected error}. For example, certType
        // LEGAL with person-sign.p12 adds certType=LEGAL to the request and must fail with the
        // certificate-type message.
        Object[][] cases = {
                {"iin", "111111111111", "person-sign.p12", "ИИН сертификата не соответствует требуемому"},
                {"certType", "LEGAL", "person-sign.p12", "Тип сертификата не соответствует требуемому"},
                {"certType", "PERSONAL", "legal-sign.p12", "Тип сертификата не соответствует требуемому"},
                {"bin", "123456789021", "person-sign.p12", "Требуется БИН, а выбран сертификат физического лица"},
                {"bin", "999999999999", "legal-sign.p12", "БИН сертификата не соответствует требуемому"},
                {"oids", new String[]{"1.2.398.3.3.4.1.2.2"}, "legal-sign.p12", "Роль сертификата не соответствует требуемой"},
                {"oids", new String[]{"1.2.398.3.3.4.1.2.1"}, "person-sign.p12", "Требуется роль, а выбран сертификат физического лица"}};
        for (Object[] requirement : cases) {
            // requirement[1] is a String for most rows and a String[] for the oids rows.
            Future<String> answer = signFile(parameters("cms").put((String) requirement[0], requirement[1]));
            JFrame window = Desk.signingWindow();
            // Each case runs in a fresh window, which Cancel then closes, answering 2.
            assertEquals("Ошибка подписания: " + requirement[3], Desk.sign(window, (String) requirement[2]));
            click(button(window, "Отмена"));
            assertEquals(2, Desk.answer(answer).getInt("errorCode"));
        }
    }
}

/*
 * Integration test of signing with a key held in a token slot. The stub.token.dir system property
 * points at a temp folder of reader folders, each holding a PKCS#12 slot file. The test checks
 * that readers are listed, that refresh picks up a reader added later, that the Open and Sign
 * buttons fit inside the window, and that the PIN opens the slot and yields a signature passing
 * SignIT.assertCadesT. The property is cleared after each test.
 */
package kz.dorrelio.tinysigner;

import static kz.dorrelio.tinysigner.Desk.PASSWORD;
import static kz.dorrelio.tinysigner.Desk.all;
import static kz.dorrelio.tinysigner.Desk.button;
import static kz.dorrelio.tinysigner.Desk.click;
import static kz.dorrelio.tinysigner.Desk.combo;
import static kz.dorrelio.tinysigner.Desk.message;
import static kz.dorrelio.tinysigner.Desk.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Signing with a key on a token (the plain token stand-in: a folder of readers holding PKCS#12 slots).
 */
public class TokenIT {
    /**
     * Combo text for the ID-card reader; the name in parentheses matches the reader folder created
     * in the test.
     */
    static final String ID_CARD = "Удостоверение личности (AKKZIDCardStore)";

    @After
    public void closeWindows() throws Exception {
        // Cleared so that later tests list no token reader.
        System.clearProperty("stub.token.dir");
        Desk.closeWindows();
    }

    /**
     * Enters the PIN into the first password field on the EDT, then clicks Open.
     */
    static void openSlot(JFrame window, String pin) throws Exception {
        onEdt(() -> {
            all(window, JPasswordField.class).get(0).setText(pin);
            return null;
        });
        click(button(window, "Открыть"));
    }

    @Test
    public void tokenIsListedRefreshedAndSignsWithItsPin() throws Exception {
        File tokens = Files.createTempDirectory("tokens").toFile();
        // The folder is named after a Storage kind, and the slot copied into it is the person
        // signing key.
        File idCard = new File(tokens, "AKKZIDCardStore");
        idCard.mkdir();
        Files.copy(new File(Desk.PKI, "person-sign.p12").toPath(), new File(idCard, "slot1.p12").toPath());
        // Set before the window opens, so its first listing already includes this reader.
        System.setProperty("stub.token.dir", tokens.getPath());

        Future<String> answer = SignIT.signFile(SignIT.parameters("cms"));
        JFrame window = Desk.signingWindow();
        JComboBox<String> storages = combo(window, 0);
        // The reader appears at index 1, after the single entry that is listed without tokens.
        Desk.waitFor("token listed", () -> storages.getItemCount() == 2 && ID_CARD.equals(storages.getItemAt(1)));
        File kaztoken = new File(tokens, "AKKaztokenStore");
        kaztoken.mkdir();
        Files.copy(new File(Desk.PKI, "legal-sign.p12").toPath(), new File(kaztoken, "slot1.p12").toPath());
        // The refresh button is found by its icon name; a reader added after the window opened
        // shows up only after this click.
        click(button(window, "icons8-refresh-18.png"));
        Desk.waitFor("new reader listed", () -> storages.getItemCount() == 3);

        onEdt(() -> {
            storages.setSelectedItem(ID_CARD);
            return null;
        });
        // Choosing the reader lists its slots in combo 1, with the first slot selected.
        Desk.waitFor("slot listed", () -> "slot1.p12".equals(combo(window, 1).getSelectedItem()));
        for (String name : new String[]{"Открыть", "Подписать"}) {
            JButton button = button(window, name);
            // validate forces layout first; the button's bounds are then converted to content-pane
            // coordinates, so a button pushed past the edge fails the check.
            Rectangle bounds = onEdt(() -> {
                window.validate();
                return SwingUtilities.convertRectangle(button.getParent(), button.getBounds(), window.getContentPane());
            });
            assertTrue(name, new Rectangle(window.getContentPane().getSize()).contains(bounds));
        }
        // PASSWORD serves as the PIN because the slot is a copy of the person key file.
        openSlot(window, PASSWORD);
        Desk.waitFor("Sign enabled", button(window, "Подписать")::isEnabled);
        click(button(window, "Подписать"));
        assertEquals("Файл успешно подписан", message());
        JSONObject response = Desk.answer(answer);
        assertEquals(0, response.getInt("errorCode"));
        SignIT.assertCadesT(new org.bouncycastle.cms.CMSSignedData(java.util.Base64.getDecoder().decode(response.getString("data"))));
    }
}

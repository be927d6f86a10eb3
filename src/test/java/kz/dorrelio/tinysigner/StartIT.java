/*
 * Integration tests of request handling before and as the signing window opens: malformed or
 * unknown calls answer fixed error codes, and one signFile request opens a window that refuses any
 * further request. call is used where the answer comes back at once, and send with Desk.answer
 * where the answer waits on the window.
 */
package kz.dorrelio.tinysigner;

import static kz.dorrelio.tinysigner.Desk.all;
import static kz.dorrelio.tinysigner.Desk.button;
import static kz.dorrelio.tinysigner.Desk.call;
import static kz.dorrelio.tinysigner.Desk.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * The bundle starts in the host, refuses bad calls with their codes, and opens the signing window.
 */
public class StartIT {

    @After
    public void closeWindows() throws Exception {
        Desk.closeWindows();
    }


    @Test
    public void badCallsAnswerTheirErrorCodes() throws Exception {
        // An unknown method name answers 16.
        assertEquals(16, call("{\"method\":\"nope\",\"args\":[\"{}\"]}").getInt("errorCode"));
        // A request with no args answers 15 with this exact message.
        JSONObject noArgs = call("{\"method\":\"signFile\"}");
        assertEquals(15, noArgs.getInt("errorCode"));
        assertEquals("args parameter is not set", noArgs.getString("errorMessage"));
        // upModuleWindow answers 14 when no window is open, and 1 when args is an empty array.
        assertEquals(14, call("{\"method\":\"upModuleWindow\",\"args\":[\"{}\"]}").getInt("errorCode"));
        assertEquals(1, call("{\"method\":\"upModuleWindow\",\"args\":[]}").getInt("errorCode"));
        // A signFile request without a filename answers 15 at once.
        JSONObject noFilename = call(Desk.request("signFile",
                new JSONObject().put("processId", "p1").put("signMethod", "cms"), "base64,SGVsbG8="));
        assertEquals(15, noFilename.getInt("errorCode"));
    }

    @Test
    public void signFileOpensTheWindowAndCancelAnswersUserCanceled() throws Exception {
        Future<String> answer = Desk.send(Desk.request("signFile", new JSONObject().put("processId", "p1")
                .put("signMethod", "cms").put("filename", "a.txt"), "base64,SGVsbG8="));
        JFrame window = Desk.signingWindow();
        Desk.waitFor("file name shown", () -> all(window, JLabel.class).stream().anyMatch(l -> "a.txt".equals(l.getText())));
        assertTrue(all(window, JLabel.class).stream().anyMatch(l -> "Пароль:".equals(l.getText())));
        assertFalse(button(window, "Подписать").isEnabled());
        // One storage entry is listed here, against two once TokenIT adds a token reader.
        assertEquals(1, Desk.combo(window, 0).getItemCount());
        // While a window is open, a second signFile answers 13, whether it is sent by call or by
        // send.
        JSONObject second = call(Desk.request("signFile", new JSONObject().put("processId", "p2")
                .put("signMethod", "cms").put("filename", "b.txt"), "base64,SGVsbG8="));
        assertEquals(13, second.getInt("errorCode"));
        assertEquals(13, Desk.answer(Desk.send(Desk.request("signFile", new JSONObject().put("processId", "p3")
                .put("signMethod", "cms").put("filename", "c.txt"), "base64,SGVsbG8="))).getInt("errorCode"));
        click(button(window, "Отмена"));
        assertEquals(2, Desk.answer(answer).getInt("errorCode"));
    }
}

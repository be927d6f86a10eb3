/*
 * Drives integration tests end to end: it starts one shared host on the built bundle jar, sends it
 * JSON requests and then plays the user at the Swing window the bundle opens. A call that opens a
 * window goes out on a pool thread through send, while the test thread polls for windows with
 * waitFor, acts on them through onEdt and click, and collects the JSON reply with answer.
 * Components are found by walking the container tree, and closeWindows clears leftovers between
 * tests.
 */
package kz.dorrelio.tinysigner;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import layerhost.LayerHost;

import org.json.JSONObject;

/**
 * Test helper: the real bundle in the layer host stand-in, and a person at the real window.
 */
final class Desk {
    static final String PASSWORD = "123456";
    static final File PKI = new File("stubs/pki");
    private static LayerHost host;
    /**
     * A cached pool, so several pending window-opening calls can each hold a thread at the same
     * time.
     */
    private static final ExecutorService CALLS = Executors.newCachedThreadPool();

    private Desk() {
    }

    /**
     * Starts the host once per JVM, and synchronized so racing first callers start only one; the
     * jar path comes from the bundle.jar property, falling back to the build output path.
     */
    static synchronized LayerHost host() throws Exception {
        if (host == null) {
            host = LayerHost.start(new File(System.getProperty("bundle.jar", "target/tinysigner-1.0.0.jar")));
        }
        return host;
    }

    static JSONObject call(String json) throws Exception {
        return new JSONObject(host().call(json));
    }

    /** Sends a call on its own thread, as the host does, for calls that open a window. */
    static Future<String> send(String json) throws Exception {
        // Ensures the host exists first, because the lambda below reads the static field directly.
        host();
        return CALLS.submit(() -> host.call(json));
    }

    static JSONObject answer(Future<String> call) throws Exception {
        // Waits at most 60 seconds; after that get throws TimeoutException and the test fails.
        return new JSONObject(call.get(60, TimeUnit.SECONDS));
    }

    /**
     * Builds an object with a method name and an args array whose first element is the parameters
     * serialized as a string, followed by the extra strings in order; append creates the array
     * even for one element, so request("signFile", p, "base64,AAA") gives args of two strings.
     */
    static String request(String method, JSONObject parameters, String... more) {
        JSONObject request = new JSONObject().put("method", method);
        request.append("args", parameters.toString());
        for (String arg : more) {
            request.append("args", arg);
        }
        return request.toString();
    }

    /**
     * Runs the task synchronously on the event thread, returns its result and rethrows any
     * exception it raised on the calling thread; one-element arrays carry both out of the lambda.
     * It must not be called from the event thread, where invokeAndWait throws.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * Re-checks the condition on the event thread every 100 ms for up to 30 seconds, then fails
     * naming what was awaited; an exception from the condition ends the wait at once.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Returns the first showing window of the type that passes the predicate; the polled lambda
     * stores it in the list, so the list is non-empty once waitFor returns.
     */
    static <T extends Window> T window(Class<T> type, Predicate<T> match) throws Exception {
        List<T> found = new ArrayList<>();
        waitFor(type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing() && match.test(type.cast(window))) {
                    found.add(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** The signing window. */
    static JFrame signingWindow() throws Exception {
        return window(JFrame.class, frame -> "TinySign".equals(frame.getTitle()));
    }

    /**
     * Checks once, without waiting: true when no showing frame has the signing title.
     */
    static boolean noSigningWindow() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JFrame && window.isShowing() && "TinySign".equals(((JFrame) window).getTitle())) {
                return false;
            }
        }
        return true;
    }

    /** Closes what a failed test left open, so the next test finds the module free. */
    static void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    // WINDOW_CLOSING lets each window's own close handling run; hiding it
                    // afterwards covers windows whose handling leaves them open.
                    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                    window.setVisible(false);
                }
            }
            return null;
        });
    }

    /**
     * Depth-first walk of the whole tree; a match that is itself a container is searched too, so
     * its nested matches follow it in the list.
     */
    static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    static JButton button(Container container, String textOrIcon) {
        for (JButton button : all(container, JButton.class)) {
            // Matches the visible text or, for an icon button, the end of its ImageIcon
            // description, so a button with no text can be found by its icon's file name;
            // String.valueOf turns a null description into text instead of failing.
            if (textOrIcon.equals(button.getText()) || button.getIcon() instanceof ImageIcon
                    && String.valueOf(((ImageIcon) button.getIcon()).getDescription()).endsWith(textOrIcon)) {
                return button;
            }
        }
        throw new AssertionError("no button " + textOrIcon);
    }

    /** Clicks later on the event thread, since a click may open a modal dialog. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static void chooseFile(File file) throws Exception {
        // Waits for any showing dialog that holds a file chooser; a null file cancels the chooser
        // rather than choosing.
        JDialog dialog = window(JDialog.class, d -> !all(d, JFileChooser.class).isEmpty());
        onEdt(() -> {
            JFileChooser chooser = all(dialog, JFileChooser.class).get(0);
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file.getAbsoluteFile());
                chooser.approveSelection();
            }
            return null;
        });
    }

    /** Reads and closes the next message dialog. */
    static String message() throws Exception {
        JDialog dialog = window(JDialog.class, d -> !all(d, JOptionPane.class).isEmpty());
        return onEdt(() -> {
            JOptionPane pane = all(dialog, JOptionPane.class).get(0);
            // Setting the value closes the option pane's dialog as if OK had been pressed.
            pane.setValue(JOptionPane.OK_OPTION);
            return String.valueOf(pane.getMessage());
        });
    }

    /** Picks a .p12 with the key button, types the password and presses Open. */
    static void openKey(JFrame window, String p12, String password) throws Exception {
        click(button(window, "icons8-file-configuration-18.png"));
        chooseFile(new File(PKI, p12));
        onEdt(() -> {
            all(window, JPasswordField.class).get(0).setText(password);
            return null;
        });
        click(button(window, "Открыть"));
    }

    /** Opens the key and signs; returns the message shown after Sign. */
    static String sign(JFrame window, String p12) throws Exception {
        openKey(window, p12, PASSWORD);
        JButton sign = button(window, "Подписать");
        // click only posts doClick, and a disabled button's doClick fires nothing, so the wait has
        // to come first.
        waitFor("Sign enabled", sign::isEnabled);
        click(sign);
        return message();
    }

    /** Signs in the window and returns the answer's data, after the success message and code 0. */
    static String signedData(Future<String> answer, JFrame window, String p12) throws Exception {
        assertEquals("Файл успешно подписан", sign(window, p12));
        JSONObject response = answer(answer);
        assertEquals(0, response.getInt("errorCode"));
        return response.getString("data");
    }

    @SuppressWarnings("unchecked")
    static JComboBox<String> combo(JFrame window, int index) {
        return all(window, JComboBox.class).get(index);
    }
}

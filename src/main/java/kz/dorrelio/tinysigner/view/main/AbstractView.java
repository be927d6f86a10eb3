/*
 * Builds the signing window and connects its controls to a Controller and the model it exposes.
 * The constructor creates the components, has the subclass lay them out through prepareLayouts,
 * attaches listeners and shows the frame. Listeners write the storage type, key path, password and
 * alias into the model, and read back available keys, download progress and messages from it. Sign
 * is enabled only when a key storage has been opened, the file has finished downloading, and the
 * model does not report invalid signatures. Every close goes through windowClosing, which may
 * report a user cancel and always releases the controller's lock.
 */
package kz.dorrelio.tinysigner.view.main;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import kz.dorrelio.tinysigner.common.BundleLog;
import kz.dorrelio.tinysigner.controller.Controller;
import kz.dorrelio.tinysigner.entities.ErrorCode;
import kz.dorrelio.tinysigner.entities.KeyStorageInfo;
import kz.dorrelio.tinysigner.exception.ClientException;
import kz.dorrelio.tinysigner.utils.Utils;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.reference.KeyStoreEntry;

/**
 * Main class responsible for creating main window and attach all listeners to its components
 */
public abstract class AbstractView extends JFrame {
    /**
     * Set to true in prepareVariables. disposeView overwrites it before it fires WINDOW_CLOSING,
     * so closing with the frame's close box reports a user cancel and disposeView(false) does not.
     */
    private boolean canceledByUser;
    /**
     * Becomes true only after loadKeys succeeds. It is cleared when a new key file is chosen, when
     * the storage type changes, or when loading fails. changeViewEnableState checks it before it
     * enables Sign.
     */
    private boolean keySelected;
    protected JButton openFileBtn;
    protected JButton loadStorageButton;
    protected JButton openBtn;
    protected JButton selectKeyButton;
    protected JButton cancelBtn;
    protected JComboBox<String> containerComboBox;
    protected JComboBox<String> selectContainer;
    protected JComboBox<String> keyChooseComboBox;
    protected JPasswordField keyStoragePassword;
    protected JLabel keyValidDateTextLabel;
    protected JLabel keyValidDateLabel;
    protected JLabel keyOwnerTextLabel;
    protected JLabel downloadedTextLabel;
    protected JLabel fileNameTextLabel;
    protected JLabel keyOwnerLabel;
    protected JButton signBtn;
    protected JLabel keyStoragePasswordLabel;
    protected JLabel keyPathLabel;
    protected JLabel keyChooseLabel;
    protected JLabel downloadedLabel;
    protected JLabel fileNameLabel;
    protected JLabel chooseContainerLabel;
    protected JPanel downLoadFilePanel;
    protected JPanel openFilePanel;
    protected JPanel signFilePanel;
    protected JPanel signaturesPanel;
    protected JPanel productInfoPanel;
    protected JLabel productLogoLabel;
    protected JLabel productVersionLabel;
    protected JLabel copyrightLabel;
    protected Controller controller;

    /**
     * Holds the text between the angle brackets of the chosen key item. The Sign listener copies
     * it into the model.
     */
    protected String selectedAlias;
    /**
     * Set only through setFileDownloaded. It decides whether Sign and the storage-selection
     * controls may be enabled, and whether updateFileInfo shows completion or progress text.
     */
    protected boolean fileDownloaded;
    /**
     * Starting folder for the key-file chooser; null means the user's home directory. It is
     * updated after each approved choice and from the stored last successful PKCS12 directory.
     */
    private String lastUsedFolder;

    /**
     * Constructor responsible for creating all components and set up variables
     */
    public AbstractView(Controller controller) throws Exception {
        this.controller = controller;
        initComponents();
    }


    /**
     * responsible for creating all components and set up variables
     */
    private void initComponents() throws Exception {
        // The order matters: layouts and listeners use the fields that prepareVariables creates,
        // so running either one first would hit null components.
        prepareVariables();
        prepareLayouts();
        prepareListeners();

        setTitle("TinySign");
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        // pack sets the final size before setLocationRelativeTo(null) centres the frame on screen,
        // so the centring uses the real size.
        pack();

        // With false, only the open-file button is disabled; Sign is already disabled by
        // prepareVariables.
        changeViewEnableState(false);
        setLocationRelativeTo(null);
        setVisible(true);

        // Runs after setVisible so that raising the frame has an effect on a window that is
        // already showing.
        upModuleWindow();
    }

    /**
     * Setting listeners for all components of main window
     */
    protected void prepareListeners() {
        // Lets the user pick a pfx, p12 or jks file. On approval the chosen path becomes the only
        // item in selectContainer, which is disabled so the path changes only through this
        // chooser. Any key state is reset because the new file has not been opened yet.
        selectKeyButton.addActionListener(actionEvent -> {
            FileFilter filter = new FileNameExtensionFilter(Utils.getI18nMessage("view.pkcs12.filter.label"),"pfx", "p12", "jks");
            JFileChooser jfc;
            if (lastUsedFolder == null) {
                jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
            } else {
                jfc = new JFileChooser(lastUsedFolder);
            }
            jfc.setDialogTitle(Utils.getI18nMessage("view.key.choose.label"));
            jfc.setFileFilter(filter);

            int returnValue = jfc.showOpenDialog(this);
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                File selectedFile = jfc.getSelectedFile();
                selectContainer.removeAllItems();
                selectContainer.addItem(selectedFile.getPath());
                selectContainer.setEnabled(false);

                // Remembers the chooser's folder, so the next chooser starts there and a
                // successful open can store it.
                lastUsedFolder = jfc.getCurrentDirectory().getAbsolutePath();

                keyStoragePassword.requestFocusInWindow();
                clearBottomPanel();
                signBtn.setEnabled(false);
                keySelected = false;
            }
        });

        // An item listener receives both DESELECTED and SELECTED events; the filter handles each
        // change once. A fresh KeyStorageInfo built from the display string replaces the model's
        // one, which drops the old container, password and keys before the path controls are
        // rebuilt.
        containerComboBox.addItemListener(actionEvent -> {
            if (actionEvent.getStateChange() == ItemEvent.SELECTED) {
                String selectedContainerType = (String) actionEvent.getItem();
                KeyStorageInfo keyStorageInfo = new KeyStorageInfo(selectedContainerType);
                controller.getModel().setKeyStorageInfo(keyStorageInfo);
                changeSelectStorageInfo();
                clearBottomPanel();
                signBtn.setEnabled(false);
                keySelected = false;
            }
        });

        // Passing true makes windowClosing report USER_CANCELED to the controller.
        cancelBtn.addActionListener(actionEvent -> disposeView(true));

        openFileBtn.addActionListener(actionEvent -> {
            try {
                // Opens the saved file with the desktop's default application. An IOException
                // shows an error that names the path.
                Desktop.getDesktop().open(new File(controller.getModel().getSaveToPath()));
            } catch (IOException e) {
               showErrorMessage(Utils.getI18nMessage("file.open.error") + " " + controller.getModel().getSaveToPath());
            }
        });

        loadStorageButton.addActionListener(actionEvent -> {
            // The controller refreshes the token list and can call updateContainersList back.
            controller.updateContainersList();
        });

        openBtn.addActionListener(actionEvent -> {
            try {
                signBtn.setEnabled(false);
                openBtn.setEnabled(false);

                // The model's storage info is cleared before validation, so a failed or rejected
                // attempt leaves no keys from an earlier storage.
                controller.getModel().clearStorageInfo();

                String path = (String) selectContainer.getSelectedItem();
                char[] password = keyStoragePassword.getPassword();

                if (path == null || path.isEmpty() || password == null || password.length == 0) {
                    showErrorMessage(Utils.getI18nMessage("view.storage.or.pass.not.set"));
                    // This return skips the listener's last line, so Open stays disabled until the
                    // password text changes and the document listener re-enables it.
                    return;
                }

                // The path and password are written into the model before loadKeys runs, because
                // loadKeys takes them from there. The char array is turned into a String at this
                // point.
                controller.getModel().getKeyStorageInfo().setContainer(path);
                controller.getModel().getKeyStorageInfo().setPassword(new String(password));

                // loadKeys is deferred to a later event-dispatch turn, so the disabled Sign and
                // Open buttons take effect first. The listener's last line re-enables Open before
                // this runs. Only ClientException is handled inside the lambda; the outer catch
                // never sees failures from loadKeys.
                SwingUtilities.invokeLater(() -> {
                    try {
                        controller.loadKeys();
                    } catch (ClientException e) {
                        BundleLog.LOG.error(e.getMessage(), e);
                        showErrorMessage(e.getMessage());
                        keySelected = false;
                        signBtn.setEnabled(false);
                        keyChooseComboBox.removeAllItems();
                        clearBottomPanel();

                        return;
                    }

                    keySelected = true;
                    // Only PKCS12 successes store the folder and the full path;
                    // changeSelectStorageInfo reads them back to prefill the key path next time.
                    if (controller.getModel().getKeyStorageInfo().getStorage() == Storage.PKCS12) {
                        controller.getModel().setLastSuccessP12KeyDirectory(lastUsedFolder);
                        controller.getModel().setLastSuccessP12KeyFullPath(path);
                    }

                    // This list is filled after removeAllItems has cleared the selection. The
                    // first added item therefore becomes selected and fires keyChooseComboBox's
                    // listener, which sets selectedAlias and the certificate labels.
                    prepareBottomPanel();
                    // Sign is enabled only once the file is downloaded and its existing signatures
                    // are not invalid; otherwise it stays disabled from the Open listener's first
                    // line.
                    if (fileDownloaded && !controller.getModel().isSignaturesInvalid()) {
                        signBtn.setEnabled(true);
                    }

                    openBtn.setEnabled(true);
                });
            } catch (Exception e) {
                // Only exceptions thrown in this listener itself arrive here, for example from
                // model access or validation, not from the deferred loadKeys.
                BundleLog.LOG.error(e.getMessage(), e);
                signBtn.setEnabled(false);

                showErrorMessage(Utils.getI18nMessage("unknown.error"));
                clearBottomPanel();
            }

            openBtn.setEnabled(true);
        });

        // Because the frame uses DISPOSE_ON_CLOSE, the frame is disposed after this listener
        // returns, both for the close box and for disposeView.
        this.addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent evt) {
                if (canceledByUser) {
                    controller.bindProcessResult(ErrorCode.USER_CANCELED.getErrorCode(), "module was closed");
                }

                // The lock is released on every close, whether the user canceled or not.
                controller.releaseLock();
            }
        });

        // Open stays enabled only while the password field holds at least one character. All three
        // document events run the same check.
        keyStoragePassword.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changeButtonStatus();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changeButtonStatus();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changeButtonStatus();
            }

            private void changeButtonStatus() {
                openBtn.setEnabled(keyStoragePassword.getPassword().length != 0);
            }
        });

        // Items come from prepareBottomPanel as "<alias> algorithm | serial". The lazy group takes
        // the text between the first '<' and the next '>'; for example "<k1> RSA | 42" gives the
        // alias "k1". Text without that pattern shows the generic error.
        keyChooseComboBox.addItemListener(actionEvent -> {
            if(actionEvent.getStateChange() == ItemEvent.SELECTED){
                String selectedKey = (String)actionEvent.getItem();

                Pattern pattern = Pattern.compile("<(.+?)>", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(selectedKey);
                if (matcher.find()) {
                    selectedAlias= matcher.group(1);
                    prepareCertInfo();
                } else {
                    showErrorMessage(Utils.getI18nMessage("unknown.error"));
                }
            }
        });

        signBtn.addActionListener(actionEvent -> {
            // The alias is copied into the model only when Sign is clicked, so the key selected at
            // that moment is the one used.
            controller.getModel().getKeyStorageInfo().setAlias(selectedAlias);
            controller.signFile();
        });
    }


    /**
     * Creating components and setting their initial texts, icons and states
     */
    protected void prepareVariables() {
        // Defaults to a user cancel; only disposeView(false) turns it off.
        canceledByUser = true;

        loadStorageButton = new JButton();
        downLoadFilePanel = new JPanel();
        fileNameLabel = new JLabel();
        downloadedLabel = new JLabel();
        fileNameTextLabel = new JLabel();
        downloadedTextLabel = new JLabel();
        openFilePanel = new JPanel();
        openFileBtn = new JButton();
        signFilePanel = new JPanel();
        chooseContainerLabel = new JLabel();
        containerComboBox = new JComboBox<>();
        selectContainer = new JComboBox<>();
        keyStoragePasswordLabel = new JLabel();
        keyStoragePassword = new JPasswordField();
        // The Enter binding is registered for WHEN_IN_FOCUSED_WINDOW, so pressing Enter anywhere
        // in the window, such as in the password field, clicks Open.
        openBtn = createButtonWithKeyListener(KeyEvent.VK_ENTER);
        keyPathLabel = new JLabel();
        keyChooseComboBox = new JComboBox<>();
        keyOwnerLabel = new JLabel();
        keyValidDateLabel = new JLabel();
        keyChooseLabel = new JLabel();
        keyOwnerTextLabel = new JLabel();
        keyValidDateTextLabel = new JLabel();
        selectKeyButton = new JButton();
        cancelBtn = new JButton();
        signBtn = new JButton();
        signaturesPanel = new JPanel();
        productInfoPanel = new JPanel();
        productLogoLabel = new JLabel();
        productVersionLabel = new JLabel();
        copyrightLabel = new JLabel();

        fileNameLabel.setText(Utils.getI18nMessage("view.file.name.label") + " ");

        downloadedLabel.setText(Utils.getI18nMessage("view.file.size.label") + " ");

        downloadedTextLabel.setText(Utils.getI18nMessage("view.server.connection.establishing"));

        keyPathLabel.setText(Utils.getI18nMessage("view.key.storage.path.label"));

        keyOwnerLabel.setText(Utils.getI18nMessage("view.key.owner.label"));

        keyValidDateLabel.setText(Utils.getI18nMessage("view.valid.to.label"));

        keyChooseLabel.setLabelFor(keyChooseComboBox);
        keyChooseLabel.setText(Utils.getI18nMessage("view.key.for.sign.label"));

        fileNameTextLabel.setFont(new Font("Tahoma", Font.BOLD, 11));

        keyOwnerTextLabel.setFont(new Font("Tahoma", Font.BOLD, 11));

        keyValidDateTextLabel.setFont(new Font("Tahoma", Font.BOLD, 11));

        downLoadFilePanel.setBorder(BorderFactory.createTitledBorder(null, Utils.getI18nMessage("view.file.to.sign.label"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)));

        setIconImage(new ImageIcon(AbstractView.class.getResource("/ts_small_logo_16px.png")).getImage());

        openFileBtn.setIcon(new ImageIcon(
            AbstractView.class.getResource("/icons8-eye-18.png"))
        );
        openFileBtn.setMaximumSize(new Dimension(133, 23));
        openFileBtn.setMinimumSize(new Dimension(133, 23));

        selectContainer.setEnabled(true);
        selectContainer.setEditable(false);
        // The prototype string fixes the combo width, so long key paths do not widen the
        // non-resizable frame.
        selectContainer.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");


        // Open stays disabled until the password document listener sees text.
        openBtn.setEnabled(false);
        openBtn.setText(Utils.getI18nMessage("view.open"));

        signFilePanel.setBorder(BorderFactory.createTitledBorder(null, Utils.getI18nMessage("view.sign.key.label"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)));

        chooseContainerLabel.setDisplayedMnemonic('В');
        chooseContainerLabel.setLabelFor(containerComboBox);
        chooseContainerLabel.setText(Utils.getI18nMessage("view.key.storage.label"));
        chooseContainerLabel.setToolTipText("");

        containerComboBox.setEditable(false);
        // Starts with a single storage type; updateContainersList later replaces the whole list.
        containerComboBox.setModel(new DefaultComboBoxModel<>(new String[] { Utils.getI18nMessage("view.pkcs12.label")}));

        keyStoragePasswordLabel.setText(Utils.getI18nMessage("view.password"));

        loadStorageButton.setIcon(new ImageIcon(
            AbstractView.class.getResource("/icons8-refresh-18.png"))
        );
        loadStorageButton.setToolTipText(Utils.getI18nMessage("view.update.list.label"));

        selectKeyButton.setIcon(new ImageIcon(
            AbstractView.class.getResource("/icons8-file-configuration-18.png"))
        );

        // The key list stays disabled until prepareBottomPanel finds more than one key.
        keyChooseComboBox.setEnabled(false);

        cancelBtn.setText(Utils.getI18nMessage("view.cancel.label"));

        signBtn.setText(Utils.getI18nMessage("view.sign.label"));
        signBtn.setEnabled(false);

        signaturesPanel.setBorder(BorderFactory.createTitledBorder(null,
            Utils.getI18nMessage("view.signatures.in.file"),
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)));


        productInfoPanel.setBackground(new Color(255, 255, 255));

        productLogoLabel.setIcon(new ImageIcon(
                AbstractView.class.getResource("/tinysignLogo.png"))
        );

        productVersionLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        // If reading fails, appVers stays null, and string concatenation then shows "null" after
        // the version prefix.
        String appVers = null;
        try {
            appVers = Utils.readAppVers();
        } catch (IOException e) {
            e.printStackTrace();
        }
        productVersionLabel.setText(Utils.getI18nMessage("view.app.version.label") + " " + appVers);

        copyrightLabel.setForeground(new Color(102, 102, 102));
        copyrightLabel.setText("© 2021, Sample Vendor");
    }


    protected abstract void prepareLayouts();


    /**
     * Make TinySign application window not under another windows
     */
    public void upModuleWindow() {
        // Turning always-on-top on and then off raises the frame above other windows without
        // leaving it pinned there.
        setAlwaysOnTop(true);
        setAlwaysOnTop(false);
    }

    /**
     * Prepare certificate owner and validity date
     */
    private void prepareCertInfo() {
        KeyStorageInfo keyStorageInfo = controller.getModel().getKeyStorageInfo();
        // Precondition: selectedAlias must be a key of the available keys. If it is not, the
        // lookup returns null and the next call fails.
        KeyStoreEntry keyStoreEntry = keyStorageInfo.getAvailableKeys().get(selectedAlias);
        String subjectCn = keyStoreEntry.getSubjectCn();
        Date notAfter = keyStoreEntry.getX509Certificate().getNotAfter();

        // The pattern gives day, month and four-digit year, followed by the 24-hour time in
        // parentheses.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy(HH:mm)");
        String to = simpleDateFormat.format(notAfter);

        keyOwnerTextLabel.setText(subjectCn);

        // The label is reused across keys, so the colour is set on both branches: red once the
        // current time is past notAfter, black otherwise.
        if (new Date().after(notAfter)) {
            keyValidDateTextLabel.setForeground(Color.RED);
        } else {
            keyValidDateTextLabel.setForeground(Color.BLACK);
        }


        keyValidDateTextLabel.setText(to);
    }

    /**
     * Putting certificate alias, algorithm and serial to combobox
     */
    private void prepareBottomPanel() {
        // The list is enabled only when there are two or more keys. A single key is still added,
        // so its selection fires the listener, but the list stays disabled. The method expects at
        // least one key, because on an empty map iterator().next() throws NoSuchElementException.
        keyChooseComboBox.removeAllItems();
        KeyStorageInfo keyStorageInfo = controller.getModel().getKeyStorageInfo();
        String alias;
        if (keyStorageInfo.getAvailableKeys().size() > 1) {
            keyChooseComboBox.setEnabled(true);

            for (Map.Entry<String, KeyStoreEntry> pair : keyStorageInfo.getAvailableKeys().entrySet()) {
                alias = pair.getKey();
                String certInfo = pair.getValue().getAlgorithm() + " | " + pair.getValue().getSerialNumber();
                keyChooseComboBox.addItem("<" + alias + "> " + certInfo);
            }
        } else {
            keyChooseComboBox.setEnabled(false);

            Map.Entry<String, KeyStoreEntry> pair = controller.getModel().getKeyStorageInfo().getAvailableKeys()
                    .entrySet().iterator().next();
            alias = pair.getKey();
            String certInfo = pair.getValue().getAlgorithm() + " | " + pair.getValue().getSerialNumber();
            keyChooseComboBox.addItem("<" + alias + "> " + certInfo);
        }
    }

    /**
     * Setting certificate combobox to default state
     */
    private void clearBottomPanel() {
        // Removing the items clears the selection, and both certificate labels are blanked to
        // match.
        keyChooseComboBox.removeAllItems();
        keyChooseComboBox.setEnabled(false);
        keyOwnerTextLabel.setText("");
        keyValidDateTextLabel.setText("");
    }


    /**
     * Preparing storage token combobox
     */
    private void changeSelectStorageInfo() {
        // For token storages, the file chooser is turned off and the model's containers fill the
        // combo, which is enabled only after the download finishes. For PKCS12, the combo is
        // locked and prefilled with the last successful path, and the chooser is offered only
        // after the download.
        selectContainer.removeAllItems();

        Storage storage = controller.getModel().getKeyStorageInfo().getStorage();
        if (storage != Storage.PKCS12) {
            selectKeyButton.setEnabled(false);
            if (fileDownloaded) {
                selectContainer.setEnabled(true);
            }

            keyPathLabel.setText("Выбранный тип хранилища: " + controller.getModel().getKeyStorageInfo().getStorage());
            List<String> containers = controller.getModel().getKeyStorageInfo().getContainers();
            for (String container : containers) {
                selectContainer.addItem(container);
            }
        } else {
            // Must run before the getters below, because it loads the stored PKCS12 directory and
            // path into the model.
            controller.loadLastSuccessKeyStorePath();

            keyPathLabel.setText(Utils.getI18nMessage("view.key.storage.path.label"));
            selectContainer.setEnabled(false);
            selectContainer.setEditable(false);
            if (fileDownloaded) {
                selectKeyButton.setEnabled(true);
            }

            String lastSuccessP12KeyDirectory = controller.getModel().getLastSuccessP12KeyDirectory();
            // A blank stored directory is ignored and the previous lastUsedFolder is kept.
            if (lastSuccessP12KeyDirectory!= null && !lastSuccessP12KeyDirectory.trim().isEmpty()) {
                lastUsedFolder = lastSuccessP12KeyDirectory;
            }

            String fullPath = controller.getModel().getLastSuccessP12KeyFullPath();
            if (fullPath != null && !fullPath.trim().isEmpty()) {
                // A stored path is added as the only item, and focus moves to the password field
                // so the user can open it at once.
                selectContainer.addItem(fullPath);
                keyStoragePassword.requestFocusInWindow();
            }
        }
    }

    /**
     * prepare and show messages about processing results
     *
     * @param error whether the message is shown as an error
     */
    public void showMessage(boolean error) {
        // The text comes from the model, so the caller must store the message there before calling
        // this.
        String message = controller.getModel().getMessage();
        if (error) {
            showErrorMessage(message);
        } else {
            showInformationMessage(message);
        }
    }

    /**
     * Creating dialog with error message
     * @param errorMessage message to display
     */
    private void showErrorMessage(String errorMessage) {
        JOptionPane optionPane = new JOptionPane(errorMessage,JOptionPane.ERROR_MESSAGE);
        JDialog dialog = optionPane.createDialog(this, Utils.getI18nMessage("view.error.label"));
        // JOptionPane's createDialog returns a modal dialog, so setVisible blocks until the user
        // dismisses it. Always-on-top keeps it above other windows.
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
    }

    /**
     * Creating dialog with message
     * @param infoMessage message to display
     */
    private void showInformationMessage(String infoMessage) {
        JOptionPane optionPane = new JOptionPane(infoMessage,JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = optionPane.createDialog(this, Utils.getI18nMessage("view.notify.label"));
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
    }

    /**
     * Closing application window, send flag about cancel application
     * @param canceledByUser flag about cancel application
     */
    public void disposeView(boolean canceledByUser) {
        // The flag is set before the event is dispatched so that windowClosing reads the new
        // value. The dispatched event also triggers the frame's DISPOSE_ON_CLOSE handling.
        this.canceledByUser = canceledByUser;
        this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    public void updateContainersList() {
        // Clearing and refilling fires containerComboBox's item listener when the first token
        // becomes selected, which resets the model's KeyStorageInfo to that token.
        containerComboBox.removeAllItems();
        List<String> availableTokens = controller.getModel().getAvailableTokens();
        for (String availableToken : availableTokens) {
            containerComboBox.addItem(availableToken);
        }
    }

    public void enableContainerListBox() {
        containerComboBox.setEnabled(true);
    }

    public void changeViewEnableState(boolean state) {
        // Only the open-file button follows the state. Sign is enabled only when the state is
        // true, a key was loaded and the signatures are not invalid. Sign is never disabled here.
        openFileBtn.setEnabled(state);
        if (state && keySelected && !controller.getModel().isSignaturesInvalid()) {
            signBtn.setEnabled(true);
        }
    }

    /**
     * Everything except Cancel is disabled, including the password field and the key list.
     */
    public void blockFullViewExcludeCancelBtn() {
        changeViewEnableState(false);

        loadStorageButton.setEnabled(false);
        openBtn.setEnabled(false);
        signBtn.setEnabled(false);
        containerComboBox.setEnabled(false);
        selectKeyButton.setEnabled(false);
        keyStoragePassword.setEnabled(false);
        keyChooseComboBox.setEnabled(false);
    }

    /**
     * Unlike changeViewEnableState, this enables Open and Sign without checking keySelected,
     * fileDownloaded or the signature state, and it leaves the key list as it was.
     */
    public void unblockFullView() {
        changeViewEnableState(true);

        loadStorageButton.setEnabled(true);
        openBtn.setEnabled(true);
        signBtn.setEnabled(true);
        containerComboBox.setEnabled(true);
        selectKeyButton.setEnabled(true);
        keyStoragePassword.setEnabled(true);
    }

    public void setFileDownloaded(boolean fileDownloaded) {
        this.fileDownloaded = fileDownloaded;
    }

    private JButton createButtonWithKeyListener(int key) {
        JButton btn = new JButton();
        // The binding sits in the button's own input and action maps, so each button created here
        // reacts to the given key whenever its window is focused.
        InputMap im = btn.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW );
        ActionMap am = btn.getActionMap();
        im.put(KeyStroke.getKeyStroke(key, 0), "process");
        am.put("process", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // For key bindings, Swing makes the component that owns the maps the event source,
                // so this cast reaches the button itself.
                JButton btn= (JButton) e.getSource();
                btn.doClick();
            }
        });
        return btn;
    }

    public void updateFileInfo() {
        // The name is set only while the label is blank, so later progress updates do not rewrite
        // it. Names over 45 characters keep their first 45 characters plus "..."; for example, a
        // 50-character name shows 45 characters and then the dots.
        if (fileNameTextLabel.getText().trim().isEmpty()) {
            if (controller.getModel().getFileName().length() > 45) {
                fileNameTextLabel.setText(controller.getModel().getFileName().substring(0, 45) + "...");
            } else {
                fileNameTextLabel.setText(controller.getModel().getFileName());
            }
        }

        // Once the download is complete, only the completed size is shown and the progress text
        // below is skipped.
        if (fileDownloaded) {
            downloadedTextLabel.setText(String.format(
                    Utils.getI18nMessage("view.download.complete.info.label"),
                    Utils.convertBytesToKb(
                            controller.getModel().getDownloaded()
                    )
            ));

            return;
        }

        // A total of -1 or 0 selects the pattern without a total. String.format ignores arguments
        // the pattern does not use, so the converted 0 or the empty string for -1 is harmless
        // there.
        String pattern = (controller.getModel().getTotalSize() != -1
                &&
                controller.getModel().getTotalSize() != 0) ?
                Utils.getI18nMessage("view.downloading.info.label2")
                : Utils.getI18nMessage("view.downloading.info.label");

        downloadedTextLabel.setText(String.format(pattern,
                Utils.convertBytesToKb(
                        controller.getModel().getDownloaded()),
                        (controller.getModel().getTotalSize() == -1) ?
                                "" :
                        Utils.convertBytesToKb(
                                controller.getModel().getTotalSize()
                )
        ));
    }

    public void informAboutVerifyingProcess() {
        // Replaces the download line while signatures are being verified; the next updateFileInfo
        // call overwrites it again.
        downloadedTextLabel.setText(Utils.getI18nMessage("view.signatures.verifying.process"));
    }
}

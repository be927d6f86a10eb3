/*
 * Drives one signing or authentication request from start to finish. The constructor picks a file
 * source by sign type, checks the file name, builds the window and the signature service, then
 * starts preparing the file. The file manager reports back through update, which fills the shared
 * Model, refreshes the view and, once the file is ready, verifies any signatures already in it.
 * The view then calls loadKeys and signFile, which open the chosen key store, sign the bytes and
 * store the Base64 result in TinySigner.reqIdToProcessResult under the request id. releaseLock
 * counts down the latch passed in, and the constructor calls it whenever it stops early, so the
 * waiting caller can read whatever result was bound.
 */
package kz.dorrelio.tinysigner.controller;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import kz.dorrelio.tinysigner.TinySigner;
import kz.dorrelio.tinysigner.common.BundleLog;
import kz.dorrelio.tinysigner.common.BundleProvider;
import kz.dorrelio.tinysigner.controller.filemanager.Base64FileManager;
import kz.dorrelio.tinysigner.controller.filemanager.FileInfo;
import kz.dorrelio.tinysigner.controller.filemanager.FileManager;
import kz.dorrelio.tinysigner.controller.filemanager.JsonDataManager;
import kz.dorrelio.tinysigner.controller.filemanager.RemoteFileManager;
import kz.dorrelio.tinysigner.entities.AdditionalSignInfo;
import kz.dorrelio.tinysigner.entities.ErrorCode;
import kz.dorrelio.tinysigner.entities.KeyPathsInfo;
import kz.dorrelio.tinysigner.entities.KeyStorageInfo;
import kz.dorrelio.tinysigner.entities.ProcessResult;
import kz.dorrelio.tinysigner.entities.SignType;
import kz.dorrelio.tinysigner.entities.SignVerResult;
import kz.dorrelio.tinysigner.entities.request.SignParameters;
import kz.dorrelio.tinysigner.exception.ClientException;
import kz.dorrelio.tinysigner.exception.SignatureVerifyingException;
import kz.dorrelio.tinysigner.model.Model;
import kz.dorrelio.tinysigner.service.CmsSignatureService;
import kz.dorrelio.tinysigner.service.SignatureService;
import kz.dorrelio.tinysigner.service.pdf.PdfSignatureService;
import kz.dorrelio.tinysigner.utils.FileManageUtil;
import kz.dorrelio.tinysigner.utils.Utils;
import kz.dorrelio.tinysigner.view.SignersInfoFrame;
import kz.dorrelio.tinysigner.view.StorageToViewTranslator;
import kz.dorrelio.tinysigner.view.main.AbstractView;
import kz.dorrelio.tinysigner.view.main.AuthView;
import kz.dorrelio.tinysigner.view.main.DefaultView;
import kz.dorrelio.tinysigner.view.main.ViewWithSignInfoBlock;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KeyStoreEntry;

public class Controller implements Observer {
    private final Locale locale;
    /**
     * Key under which every result of this request is written into
     * TinySigner.reqIdToProcessResult.
     */
    private final String reqId;

    protected final SignParameters signParameters;

    private SignatureService signatureService;
    protected FileManager fileManager;
    /**
     * Counted down by releaseLock to wake the waiting caller; it is protected and non-final so the
     * subclass can install a new latch.
     */
    protected CountDownLatch countDownLatch;
    protected AbstractView view;

    /**
     * Shared state between this controller, the file manager callbacks and the view; every step
     * reads from and writes to it.
     */
    protected final Model model;

    public Controller(SignType signType, SignParameters signParameters, CountDownLatch countDownLatch) {
        this.reqId = signParameters.getProcessId();
        this.signParameters = signParameters;
        this.countDownLatch = countDownLatch;
        this.model = new Model();
        this.model.setCertType(signParameters.getCertType());

        this.model.setRequiredIin(signParameters.getIin());
        this.model.setRequiredBin(signParameters.getBin());
        this.model.setOids(signParameters.getOids());

        // Only the method "detached_cms", in any letter case, marks the model detached; "pdf",
        // "auth" and all others leave it attached.
        this.model.setDetached(signParameters.getSignMethod().equalsIgnoreCase("detached_cms"));

        // Without a requested locale, Russian is used.
        if (signParameters.getLocale() != null) {
            this.locale = new Locale(signParameters.getLocale());
        } else {
            this.locale = new Locale("ru");
        }
        // Utils.locale is a static field, so every message later read through
        // Utils.getI18nMessage, in this class and elsewhere, uses this locale.
        Utils.locale = this.locale;

        try {
            // Each branch builds a file manager for one source: inline Base64, a remote URL, a
            // file the user picks, or JSON auth data. Any other sign type, such as the one used by
            // ControllerWithDownloadProgressFunctional, leaves fileManager null, so no file is
            // prepared here.
            switch (signType) {
                case SIGN_FILE:
                    fileManager = new Base64FileManager(signParameters.getFileBase64(), TinySigner.saveFileDirectory, signParameters.getFilename());
                    break;
                case SIGN_FILE_URL:
                    fileManager = new RemoteFileManager(signParameters.getUrl(), TinySigner.saveFileDirectory, signParameters.getFilename());
                    break;
                case SIGN_FILE_LOCAL:
                    // The chosen file is written back into signParameters and then handled exactly
                    // like a SIGN_FILE request. A null return means the user cancelled or the read
                    // failed; askUserToChooseFile has already bound the result, so only the latch
                    // is released.
                    FileInfo fileInfo = askUserToChooseFile();
                    if (fileInfo != null) {
                        signParameters.setFileBase64(fileInfo.getSource());
                        signParameters.setFilename(fileInfo.getFilename());
                    } else {
                        releaseLock();
                        return;
                    }
                    fileManager = new Base64FileManager(signParameters.getFileBase64(), TinySigner.saveFileDirectory, signParameters.getFilename());
                    break;
                case SIGN_JSON:
                    fileManager = new JsonDataManager(signParameters.getAuthSignData(), TinySigner.saveFileDirectory, signParameters.getFilename());
                    break;
                default:
                    fileManager = null;
                    break;
            }
        } catch (MalformedURLException | URISyntaxException e) {
            BundleLog.LOG.error(e.getMessage(), e);
            bindProcessResult(ErrorCode.MALFORMED_URL.getErrorCode(), e.getMessage());
            String errorMessage = Utils.getI18nMessage("malformed.url") + ": " + signParameters.getUrl();
            this.model.setMessage(errorMessage);
            // No view exists yet, so the waiting caller is released here.
            releaseLock();
            return;
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            bindProcessResult(ErrorCode.GENERAL.getErrorCode(), e.getMessage());
            releaseLock();
            return;
        }

        // A "pdf" request needs a name ending in ".pdf" in any case. For example, "report.PDF"
        // passes and "report.docx" fails. A null file name skips this check.
        if (signParameters.getSignMethod().equalsIgnoreCase("pdf") && signParameters.getFilename() != null
                && !signParameters.getFilename().toLowerCase().endsWith(".pdf")) {
            bindProcessResult(ErrorCode.INVALID_FILE_FORMAT.getErrorCode(), "incorrect file extension");
            releaseLock();
            return;
        }

        // The order of checks decides the window and certificate type. A name containing ".cms"
        // wins even for method "auth", giving the sign-info view with SIGNATURE. Only a non-cms
        // "auth" request gets AuthView and AUTHENTICATION.
        KNCACertificateType certificateType = null;
        try {
            if (isPdfOrCms(signParameters)) {
                this.view = new ViewWithSignInfoBlock(this);
                certificateType = KNCACertificateType.SIGNATURE;
            } else if (isForAuth(signParameters)) {
                this.view = new AuthView(this);
                certificateType = KNCACertificateType.AUTHENTICATION;
            } else {
                this.view = new DefaultView(this);
                certificateType = KNCACertificateType.SIGNATURE;
            }
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            bindProcessResult(ErrorCode.GENERAL.getErrorCode(), "create window error");
            releaseLock();
            return;
        }

        // The "pdf" method alone uses the PDF service. Every other method, including "auth", uses
        // the CMS service with the certificate type chosen above.
        if (signParameters.getSignMethod().equalsIgnoreCase("pdf")) {
            this.signatureService = new PdfSignatureService(certificateType);
        } else {
            this.signatureService = new CmsSignatureService(certificateType);
        }

        // The observer is registered before prepareFile, so status changes reported while the file
        // is being prepared reach update.
        if (fileManager != null) {
            fileManager.addObserver(this);
            // download or prepare file and init progress bar if need
            fileManager.prepareFile();
        }

        // Fills the storage type list even when fileManager is null, so the window is usable in
        // every mode.
        updateContainersList();
    }

    private boolean isForAuth(SignParameters signParameters) {
        return signParameters.getSignMethod().equalsIgnoreCase("auth");
    }

    /**
     * Uses contains on the lower-cased name, so "doc.CMS" and "x.cms.bak" both count as cms here.
     */
    private boolean isPdfOrCms(SignParameters signParameters) {
        return (signParameters.getFilename() != null && signParameters.getFilename().toLowerCase().contains(".cms"))
                || signParameters.getSignMethod().equalsIgnoreCase("pdf");
    }

    /**
     * Records where the prepared file is saved. Verification runs only for names ending in
     * lower-case ".cms" or for the "pdf" method. A failed signature only flags the model and shows
     * a message, leaving the window open. Any other error binds INVALID_FILE_FORMAT and closes the
     * window.
     */
    private void settingFilePathAndVerifySignatures(String pathToSave, String fileName) {
        this.model.setSaveToPath(pathToSave);
        if (fileName.endsWith(".cms") || signParameters.getSignMethod().equalsIgnoreCase("pdf")) {
            try {
                if (fileName.endsWith(".cms"))
                    Utils.extractContentFromSignature(pathToSave, this.model);

                this.view.informAboutVerifyingProcess();

                this.signatureService.verify(this.model);

                // Operation results may hold values of other types; only SignVerResult values are
                // compared, and the first FAILED found stops the loop.
                for (AdditionalSignInfo signVerResult : this.model.getSignVerResults()) {
                    for (Object value : signVerResult.getOperationToResult().values()) {
                        if (value instanceof SignVerResult) {
                            if (value == SignVerResult.FAILED) {
                                throw new SignatureVerifyingException(Utils.getI18nMessage("one.or.more.signatures.invalid"));
                            }
                        }
                    }
                }
            } catch (SignatureVerifyingException e) {
                BundleLog.LOG.error(e.getMessage(), e);
                this.model.setMessage(e.getMessage());
                this.model.setSignaturesInvalid(true);
                this.view.showMessage(true);
            } catch (Throwable e) {
                BundleLog.LOG.error(e.getMessage(), e);
                bindProcessResult(ErrorCode.INVALID_FILE_FORMAT.getErrorCode(), "error during file extracting");
                this.model.setMessage(Utils.getI18nMessage("extract.file.error"));
                this.view.showMessage(true);
                this.view.disposeView(false);
            }
        }
    }

    /**
     * Shows a file dialog on a hidden frame that serves only as the parent and icon holder.
     * Returns null either on cancel, after binding USER_CANCELED, or on a read or type failure,
     * after binding INVALID_FILE_FORMAT. The selected file's bytes are returned as a Base64 string
     * with a "base64," prefix.
     */
    private FileInfo askUserToChooseFile() {
        FileInfo fileInfo = null;

        JFrame parent = new JFrame();
        try {
            parent.setLocationRelativeTo(null);
            parent.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            parent.setIconImage(new ImageIcon(Controller.class.getResource("/ts_small_logo_16px.png")).getImage());
            parent.pack();

            JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
            jfc.setDialogTitle(Utils.getI18nMessage("file.choose.label"));
            if (signParameters.getSignMethod().equalsIgnoreCase("pdf")) {
                FileFilter filter = new FileNameExtensionFilter("PDF", "pdf");
                jfc.setFileFilter(filter);
            }

            int returnValue = jfc.showOpenDialog(parent);

            if (returnValue == JFileChooser.APPROVE_OPTION) {
                File selectedFile = jfc.getSelectedFile();

                if (signParameters.getSignMethod().equalsIgnoreCase("pdf")
                        && !selectedFile.getName().toLowerCase().endsWith(".pdf")) {
                    // A wrong extension is raised as an IOException so it takes the same
                    // INVALID_FILE_FORMAT path as a failed read.
                    throw new IOException("incorrect file type. expected: pdf");
                }
                String fileBase64 = Base64.encodeStr(Files.readAllBytes(selectedFile.toPath()));
                fileBase64 = "base64," + fileBase64;
                fileInfo = new FileInfo(fileBase64, null, selectedFile.getName());
            } else {
                bindProcessResult(ErrorCode.USER_CANCELED.getErrorCode(), "module was closed");
            }
        } catch (IOException e) {
            BundleLog.LOG.error(e.getMessage(), e);
            bindProcessResult(ErrorCode.INVALID_FILE_FORMAT.getErrorCode(), e.getMessage());
        }
        // Runs on every path, including cancel and error, because the IOException is caught above.
        parent.dispose();

        return fileInfo;
    }

    /**
     * Map.put replaces any earlier result for this request, so the last call wins. For example,
     * upModuleWindow binds SUCCESS and a later signFile overwrites it with the signature.
     */
    public void bindProcessResult(int errorCode, String errorMessage) {
        TinySigner.reqIdToProcessResult.put(reqId, new ProcessResult(errorCode, errorMessage));
    }

    /**
     * The file manager is cancelled before the latch is counted down, so the caller is not woken
     * while a download keeps running.
     */
    public void releaseLock() {
        if (this.fileManager != null) {
            this.fileManager.cancel();
        }
        countDownLatch.countDown();
    }

    public Model getModel() {
        return this.model;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The Observable and argument are ignored; the current status is always read from the file
        // manager's FileInfo.
        switch (fileManager.getFileInfo().getStatus()) {
            case IN_PROCESS:
                // Total size and file name are taken only while the model's total is still 0, in
                // practice on the first progress report; later reports update only the downloaded
                // count.
                if (model.getTotalSize() == 0) {
                    model.setTotalSize(fileManager.getFileInfo().getSize());
                    model.setFileName(fileManager.getFileInfo().getFilename());
                }
                model.setDownloaded(fileManager.getFileInfo().getProceed());
                view.updateFileInfo();
                break;
            case COMPLETED:
                // Verification runs before the view is enabled and marked downloaded.
                settingFilePathAndVerifySignatures(fileManager.getFileInfo().getPathToSave(), fileManager.getFileInfo()
                        .getFilename());
                view.changeViewEnableState(true);
                view.setFileDownloaded(true);
                view.updateFileInfo();
                break;
            // The file manager's own error code and message become the request result, and the
            // window closes.
            case ERROR:
                BundleLog.LOG.info("ERROR: " + fileManager.getFileInfo().getErrorMessage());
                bindProcessResult(fileManager.getFileInfo().getErrorCode(), fileManager.getFileInfo().getErrorMessage());
                model.setMessage(fileManager.getFileInfo().getErrorMessage());
                view.showMessage(true);
                view.disposeView(false);
                break;
        }
    }

    public String getReqId() {
        return reqId;
    }

    /**
     * Binds a success result with no signature for this request; a later successful signFile
     * replaces it.
     */
    public void upModuleWindow() {
        view.upModuleWindow();
        TinySigner.reqIdToProcessResult.put(reqId, new ProcessResult(ErrorCode.SUCCESS.getErrorCode(), "success"));
    }

    /**
     * Opens the key store, then lists its entries filtered by the service's certificate type. An
     * empty or null list raises a ClientException whose message depends on that type.
     * ClientException is rethrown unchanged so messages from getKeyStore survive; anything else is
     * wrapped in a generic open-container error.
     */
    public void loadKeys() throws ClientException {
        try {
            KeyStorageInfo storageInfo = model.getKeyStorageInfo();
            KeyStore keyStore = getKeyStore(storageInfo);

            storageInfo.setKeyStore(keyStore);
            Map<String, KeyStoreEntry> keyStoreEntries = KeyStoreUtil.getKeyStoreEntries(storageInfo.getStorage(),
                    storageInfo.getContainer(), signatureService.getSignType(), storageInfo.getPassword(),
                    BundleProvider.KALKAN.getProvider());

            if (keyStoreEntries == null || keyStoreEntries.entrySet().isEmpty()) {
                BundleLog.LOG.info("[ERROR] no key in container. key storage type: " + storageInfo.getStorage());
                KNCACertificateType signType = signatureService.getSignType();
                if (signType == KNCACertificateType.SIGNATURE)
                    throw new ClientException(Utils.getI18nMessage("no.key.in.container"));
                else
                    throw new ClientException(Utils.getI18nMessage("no.auth.key.in.container"));
            } else {
                model.getKeyStorageInfo().setAvailableKeys(keyStoreEntries);
            }
        } catch (ClientException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException(Utils.getI18nMessage("open.key.container.error"), e);
        }
    }

    /**
     * Turns provider errors into user messages. For a wrong password, a try count above -1 is
     * appended; for example, 2 yields the invalid-password text plus the tries text and " 2". A
     * count of -1 appends nothing.
     */
    private KeyStore getKeyStore(KeyStorageInfo storageInfo) throws ClientException {
        try {
            return KeyStoreUtil.getKeyStore(storageInfo.getStorage(), storageInfo.getContainer(), storageInfo.getPassword(),
                    BundleProvider.KALKAN.getProvider());
        } catch (ProviderUtilException e) {
            BundleLog.LOG.error(e.getMessage(), e);
            if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                String msg = Utils.getI18nMessage("key.pass.invalid.error");
                if (e.getTryCount() > -1)
                    msg += " " + Utils.getI18nMessage("key.pass.invalid.try.amount") + " " + e.getTryCount();
                throw new ClientException(msg);
            } else if (e.getCode().equals(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD)) {
                throw new ClientException(Utils.getI18nMessage("key.pass.block.error"));
            } else {
                throw new ClientException(Utils.getI18nMessage("unknown.error"));
            }
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            throw new ClientException(Utils.getI18nMessage("unknown.error"), e);
        }
    }

    /**
     * Opens the signer details window tied to this controller and the current view.
     */
    public void showSignersInfo() {
        SignersInfoFrame signersInfoFrame = new SignersInfoFrame(this, this.view, true);
        signersInfoFrame.setVisible(true);
    }

    /**
     * Runs on the Swing event thread. Every storage type is translated to its view label before
     * the list is refreshed and enabled.
     */
    public void updateContainersList() {
        SwingUtilities.invokeLater(() -> {
            this.model.setAvailableTokens(
                    KeyStorageInfo.getAllAvailableStorageTypes().stream().map(StorageToViewTranslator::storageToView).collect(Collectors.toList()));
            view.updateContainersList();
            view.enableContainerListBox();
        });
    }

    /**
     * Reads the last key path saved for the service's certificate type. The directory is
     * everything before the last separator; for example, "/home/u/keys/a.p12" yields
     * "/home/u/keys". Any failure is swallowed. Because the full path is set first, a path without
     * a separator leaves only the directory unset.
     */
    public void loadLastSuccessKeyStorePath() {
        try {
            KeyPathsInfo.PathType pathType = signatureService.getSignType() == KNCACertificateType.AUTHENTICATION ?
                    KeyPathsInfo.PathType.AUTH_KEY_PATH :
                    KeyPathsInfo.PathType.SIGN_KEY_PATH;
            String p12KeyPath = KeyPathsInfo.getPath(pathType);
            this.model.setLastSuccessP12KeyFullPath(p12KeyPath);
            this.model.setLastSuccessP12KeyDirectory(p12KeyPath.substring(0, p12KeyPath.lastIndexOf(File.separator)));
        } catch (Exception e) {
        }
    }

    /**
     * Blocks every control except Cancel at once, then does the work later on the Swing event
     * thread. Storage, container and alias are each checked, with their own messages, before
     * anything is signed.
     */
    public void signFile() {
        view.blockFullViewExcludeCancelBtn();
        SwingUtilities.invokeLater(() -> {
            try {
                Storage storage = model.getKeyStorageInfo().getStorage();
                if (storage == null) throw new ClientException(Utils.getI18nMessage("no.storage.type"));

                if (model.getKeyStorageInfo().getContainer() == null)
                    throw new ClientException(Utils.getI18nMessage("no.key.container"));

                if (model.getKeyStorageInfo().getAlias() == null)
                    throw new ClientException(Utils.getI18nMessage("no.key.alias"));

                KeyStorageInfo storageInfo = model.getKeyStorageInfo();
                String alias = storageInfo.getAlias();
                // The certificate of the chosen alias is validated before any bytes are read, so
                // an unacceptable certificate stops the process early.
                signatureService.validateCertificate(storageInfo.getAvailableKeys().get(alias).getX509Certificate(), null, model);

                byte[] fileBytes;
                // Authentication signs the UTF-8 bytes of the source string itself. Signing uses
                // the saved file, which for a ".cms" is the content extracted from it.
                if (signatureService.getSignType() == KNCACertificateType.AUTHENTICATION) {
                    fileBytes = fileManager.getFileInfo().getSource().getBytes("UTF-8");
                } else {
                    fileBytes = FileManageUtil.readFileFrom(model.getSaveToPath());
                }

                byte[] signedData = signatureService.sign(model, fileBytes);

                String signInBase64 = Base64.encodeStr(signedData);

                // The signature is bound before the key path is saved and the window is closed, so
                // the caller gets it even if a later step fails.
                TinySigner.reqIdToProcessResult.put(reqId, new ProcessResult(signInBase64));

                // Only a PKCS12 key with a non-blank remembered path is saved, under the auth or
                // sign slot that loadLastSuccessKeyStorePath reads back.
                if (model.getKeyStorageInfo().getStorage() == Storage.PKCS12
                        && model.getLastSuccessP12KeyFullPath() != null && !model.getLastSuccessP12KeyFullPath().trim().isEmpty()) {
                    KeyPathsInfo.PathType pathType = signatureService.getSignType() == KNCACertificateType.AUTHENTICATION ?
                            KeyPathsInfo.PathType.AUTH_KEY_PATH :
                            KeyPathsInfo.PathType.SIGN_KEY_PATH;
                    KeyPathsInfo.updatePath(pathType, model.getLastSuccessP12KeyFullPath());
                }

                // Only signing shows a success message; authentication closes the window without
                // one.
                if (signatureService.getSignType() == KNCACertificateType.SIGNATURE) {
                    this.model.setMessage(Utils.getI18nMessage("file.signed.successful"));
                    this.view.showMessage(false);
                }
                this.view.disposeView(false);
            } catch (Exception e) {
                BundleLog.LOG.error("error during signing process", e);
                String errorMessage = signatureService.getSignType() == KNCACertificateType.AUTHENTICATION ?
                        Utils.getI18nMessage("auth.process.error") :
                        Utils.getI18nMessage("sign.process.error");
                this.model.setMessage(errorMessage + ": " + e.getMessage());
                this.view.showMessage(true);
                this.view.unblockFullView();
            }
        });
    }

}

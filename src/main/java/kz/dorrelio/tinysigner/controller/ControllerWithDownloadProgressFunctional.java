/*
 * Handles a mode where download progress is pushed in from outside rather than produced by a file
 * manager. The DOWNLOAD_PROGRESS_SIGN type leaves the base fileManager null. Each
 * updateDownloadInfo call refreshes the model and view and counts down the current latch, which
 * setCountDownLatch can replace for the next call. startSignProcess later supplies the file and
 * joins the base observer flow.
 */
package kz.dorrelio.tinysigner.controller;

import java.util.concurrent.CountDownLatch;

import kz.dorrelio.tinysigner.TinySigner;
import kz.dorrelio.tinysigner.controller.filemanager.Base64FileManager;
import kz.dorrelio.tinysigner.entities.SignType;
import kz.dorrelio.tinysigner.entities.request.DownloadProgressParameters;
import kz.dorrelio.tinysigner.entities.request.SignParameters;

/**
 * Controller for tiny signer instance in "only progress download mode"
 */
public class ControllerWithDownloadProgressFunctional extends Controller {
    /**
     * Only stored and returned through its accessors; nothing in this class sets it.
     */
    private LastOperationResult lastOperationResult;

    public static enum LastOperationResult {
        OK, FAILED;
    }


    public ControllerWithDownloadProgressFunctional(SignParameters signParameters, CountDownLatch countDownLatch) {
        super(SignType.DOWNLOAD_PROGRESS_SIGN, signParameters, countDownLatch);
    }

    /**
     * Function that updates DownloadProgress view.
     */
    public void updateDownloadInfo(DownloadProgressParameters downloadProgressParameters){
        // The total size is taken from the first update with a nonzero size and kept for later
        // updates.
        if(model.getTotalSize() == 0) {
            model.setTotalSize(downloadProgressParameters.getTotalSize());
        }
        model.setDownloaded(downloadProgressParameters.getByteDownloaded());
        model.setFileName(downloadProgressParameters.getFilename());
        view.updateFileInfo();
        // Counted down once per update, so the caller must install a new latch before each wait.
        countDownLatch.countDown();
    }

    /**
     * Function that starts to sign file
     */
    public void startSignProcess(SignParameters signParameters){
        // Replaces any earlier file manager. As in the base constructor, this controller observes
        // it before preparation starts.
        fileManager = new Base64FileManager(signParameters.getFileBase64(), TinySigner.saveFileDirectory, signParameters.getFilename());
        fileManager.addObserver(this);
        // download or prepare file and init progress bar if need
        fileManager.prepareFile();
    }

    public void setCountDownLatch(CountDownLatch countDownLatch){
        this.countDownLatch = countDownLatch;
    }


    public LastOperationResult getLastOperationResult() {
        return lastOperationResult;
    }

    public void setLastOperationResult(LastOperationResult lastOperationResult) {
        this.lastOperationResult = lastOperationResult;
    }
}

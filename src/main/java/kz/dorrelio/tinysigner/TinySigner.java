/*
 * Runs signing requests for a JavaScript-facing module and returns each outcome as a JSON
 * response. A signing call validates its parameters, creates the temp directory and sets
 * inProcess. It then posts a Controller to the Swing event thread and blocks on a CountDownLatch
 * until that latch is counted down. After that, prepareResponse turns the ProcessResult stored
 * under the process id into a RespObj. The static flag and the two maps keyed by process id are
 * the shared state; prepareResponse and resetAllData clear it. downloadProgress is called
 * repeatedly for one process id, keeping its controller between "update" calls and resetting only
 * after "sign".
 */
package kz.dorrelio.tinysigner;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import kz.dorrelio.tinysigner.common.BundleLog;
import kz.dorrelio.tinysigner.controller.Controller;
import kz.dorrelio.tinysigner.controller.ControllerWithDownloadProgressFunctional;
import kz.dorrelio.tinysigner.entities.ErrorCode;
import kz.dorrelio.tinysigner.entities.ProcessResult;
import kz.dorrelio.tinysigner.entities.RespObj;
import kz.dorrelio.tinysigner.entities.SignType;
import kz.dorrelio.tinysigner.entities.request.DownloadProgressParameters;
import kz.dorrelio.tinysigner.entities.request.SignParameters;
import kz.dorrelio.tinysigner.exception.InvalidParametersException;
import kz.dorrelio.tinysigner.model.Model;

import org.json.JSONObject;

/**
 * Calling JS module operations here
 */

public class TinySigner {

    /**
     * Fallback message used when no result was recorded for a process id, or when a failed result
     * carries a null message.
     */
    private static final String GENERAL_ERROR = "error during signing process";
    /**
     * Volatile because the activator reads it outside this class's lock; it is set at the start of
     * an operation and cleared by prepareResponse, resetAllData and the activator's error
     * responses.
     */
    public static volatile boolean inProcess = false;
    /**
     * Built from java.io.tmpdir, so a tmpdir of "/tmp" or "/tmp/" both give "/tmp/tinysign/files"
     * on a Unix-like system.
     */
    public static final String saveFileDirectory;
    /**
     * Results keyed by process id; the concurrent map lets the Swing thread and the calling thread
     * both use it without this class's lock.
     */
    public static Map<String, ProcessResult> reqIdToProcessResult;
    /**
     * Controllers keyed by process id; signing calls insert them from the Swing event thread,
     * while other threads read them.
     */
    public static Map<String, Controller> reqIdToController;

    static {
        // The separator is appended only when tmpdir lacks one, which avoids a doubled separator
        // in the path.
        String tempDir = System.getProperty("java.io.tmpdir").endsWith(File.separator) ? System.getProperty("java.io.tmpdir") : System.getProperty("java.io.tmpdir") + File.separator;
        saveFileDirectory = tempDir + "tinysign" + File.separator + "files";
        reqIdToProcessResult = new ConcurrentHashMap<>();
        reqIdToController = new ConcurrentHashMap<>();
        // Removes whatever an earlier run left in the directory when the class is loaded.
        deleteFolderIgnoreErrors(new File(saveFileDirectory));
    }

    /**
     * Creates the directory and any missing parents; the result of mkdirs is not checked.
     */
    private static void createTempDirectory() {
        if (!new File(saveFileDirectory).exists()) {
            new File(saveFileDirectory).mkdirs();
            BundleLog.LOG.info("directory created: " + saveFileDirectory);
        }
    }

    /**
     * Deletes depth-first, emptying each subdirectory before deleting it, because File.delete
     * fails on a directory that still has entries; failed deletes are ignored, and only exceptions
     * are logged.
     */
    private static void deleteFolderIgnoreErrors(File directory) {
        try {
            if (directory.exists()) {
                File[] files = directory.listFiles();
                // listFiles returns null when the path is not a directory or cannot be read, so
                // that case skips straight to deleting the path itself.
                if (null != files) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            deleteFolderIgnoreErrors(f);
                        } else {
                            f.delete();
                        }
                    }
                }
                directory.delete();
                BundleLog.LOG.info("temp directory cleaned successful: " + saveFileDirectory);
            }
        } catch (Exception ex) {
            BundleLog.LOG.error("Cant delete temp folder:" + ex.getMessage(), ex);
        }
    }


    /**
     * Sign file by @url
     */

    protected synchronized String signFileUrl(SignParameters parameters) throws InvalidParametersException {
        // Validation runs before any state changes, so a rejected request leaves the flag and the
        // maps as they were.
        if (!checkSignParameters(parameters, SignType.SIGN_FILE_URL)) {
            throw new InvalidParametersException("required parameters are not set");
        }
        createTempDirectory();
        inProcess = true;
        // A count of one means a single countDown releases the waiting caller.
        CountDownLatch readyLatch = new CountDownLatch(1);
        // The Controller is constructed and registered on the Swing event thread, so it enters the
        // map only when that task runs.
        SwingUtilities.invokeLater(() -> {
            reqIdToController.put(parameters.getProcessId(),
                    new Controller(SignType.SIGN_FILE_URL, parameters, readyLatch));

        });
        try {
            // Blocks the calling thread, which still holds this object's monitor, until the latch
            // opens; after an interrupt, execution falls through, and prepareResponse reports a
            // general error if no result was recorded.
            readyLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The response must be built before resetAllData, because resetAllData empties the results
        // map that prepareResponse reads.
        RespObj<String> respObj = prepareResponse(parameters.getProcessId());
        resetAllData();
        return getJson(respObj);
    }


    /**
     * Sign file by base64
     */
    protected synchronized String signFile(SignParameters parameters) throws InvalidParametersException {
        if (!checkSignParameters(parameters, SignType.SIGN_FILE)) {
            throw new InvalidParametersException("required parameters are not set");
        }
        createTempDirectory();
        inProcess = true;
        CountDownLatch readyLatch = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            reqIdToController.put(parameters.getProcessId(),
                    new Controller(SignType.SIGN_FILE, parameters, readyLatch));
        });
        try {
            readyLatch.await();
        } catch (InterruptedException e) {
            BundleLog.LOG.error(e.getMessage(), e);
        }
        RespObj<String> respObj = prepareResponse(parameters.getProcessId());
        resetAllData();
        return getJson(respObj);
    }

    /**
     * Sign file selected by user
     */

    protected synchronized String signFileLocal(SignParameters parameters) throws InvalidParametersException {
        if (!checkSignParameters(parameters, SignType.SIGN_FILE_LOCAL)) {
            throw new InvalidParametersException("required parameters are not set");
        }
        createTempDirectory();
        inProcess = true;
        CountDownLatch readyLatch = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            reqIdToController.put(parameters.getProcessId(),
                    new Controller(SignType.SIGN_FILE_LOCAL, parameters, readyLatch));
        });
        try {
            readyLatch.await();
        } catch (InterruptedException e) {
            BundleLog.LOG.error(e.getMessage(), e);
        }
        RespObj<String> respObj = prepareResponse(parameters.getProcessId());
        // On success, the signature is wrapped with the file name, so data becomes a JSON string
        // such as {"filename":"a.pdf","signature":"<hex>"}.
        if (respObj.getErrorCode() == ErrorCode.SUCCESS.getErrorCode()) {
            JSONObject jsonObject = new JSONObject();
            // The controller is still in the map here because resetAllData has not run yet.
            Model model = reqIdToController.get(parameters.getProcessId()).getModel();
            jsonObject.put("filename", model.getFileName());
            jsonObject.put("signature", respObj.getData());
            respObj.setData(jsonObject.toString());
        }
        resetAllData();
        return getJson(respObj);
    }

    /**
     * Sign for authentication
     */

    protected synchronized String signForAuth(SignParameters signParameters) throws InvalidParametersException {
        // Authentication is validated as SIGN_JSON, which requires authSignData to be set.
        if (!checkSignParameters(signParameters, SignType.SIGN_JSON)) {
            throw new InvalidParametersException("required parameters are not set");
        }
        createTempDirectory();
        inProcess = true;
        CountDownLatch readyLatch = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            reqIdToController.put(signParameters.getProcessId(),
                    new Controller(SignType.SIGN_JSON, signParameters, readyLatch));
        });
        try {
            readyLatch.await();
        } catch (InterruptedException e) {
            BundleLog.LOG.error(e.getMessage(), e);
        }
        RespObj<String> respObj = prepareResponse(signParameters.getProcessId());
        resetAllData();
        return getJson(respObj);
    }

    protected synchronized String downloadProgress(DownloadProgressParameters parameters, String fileBase64) throws InvalidParametersException {

        // The flag is set before validation, so a rejected call stays busy until the activator's
        // INVALID_ARGS error response clears it.
        inProcess = true;
        if (!checkDownloadProcessParameters(parameters, fileBase64)) {
            throw new InvalidParametersException("error during parameters checking");
        }

        String operation = parameters.getOperation();
        CountDownLatch countDownLatch = new CountDownLatch(1);

        // Copies the download fields and the optional file into SignParameters for a later sign
        // step.
        SignParameters signParameters = new SignParameters();
        signParameters.setFilename(parameters.getFilename());
        signParameters.setProcessId(parameters.getProcessId());
        signParameters.setSignMethod(parameters.getSignMethod());
        signParameters.setBin(parameters.getBin());
        signParameters.setIin(parameters.getIin());
        signParameters.setLocale(parameters.getLocale());
        signParameters.setCertType(parameters.getCertType());
        signParameters.setOids(parameters.getOids());
        signParameters.setFileBase64(fileBase64);

        ControllerWithDownloadProgressFunctional controller;
        // The first call for a process id builds the controller on the calling thread, while later
        // calls reuse it with a fresh latch; the cast assumes that every controller stored under
        // this id is of the download-progress kind.
        if (reqIdToController.get(signParameters.getProcessId()) == null) {
            controller = new ControllerWithDownloadProgressFunctional(signParameters, countDownLatch);
            reqIdToController.put(signParameters.getProcessId(), controller);
        } else {
            controller = (ControllerWithDownloadProgressFunctional) reqIdToController.get(signParameters.getProcessId());
            controller.setCountDownLatch(countDownLatch);
        }

        final ControllerWithDownloadProgressFunctional finalController = controller;
        // A failure recorded for this id since the last response is returned at once, without
        // posting work or waiting.
        if (reqIdToProcessResult.get(parameters.getProcessId()) != null
                && reqIdToProcessResult.get(parameters.getProcessId()).getErrorCode() != ErrorCode.SUCCESS.getErrorCode()) {
            controller.setLastOperationResult(ControllerWithDownloadProgressFunctional.LastOperationResult.FAILED);
            RespObj<String> resp = prepareResponse(parameters.getProcessId());
            resetAllData();
            return getJson(resp);
        }

        // "update" posts a progress refresh and "sign" starts signing, both on the Swing thread.
        if (controller.getLastOperationResult() == null || controller.getLastOperationResult() == ControllerWithDownloadProgressFunctional.LastOperationResult.OK) {
            if (operation.equalsIgnoreCase("update"))
                SwingUtilities.invokeLater(() -> finalController.updateDownloadInfo(parameters));
            else if (operation.equalsIgnoreCase("sign")) {
                createTempDirectory();
                controller.setCountDownLatch(countDownLatch);
                SwingUtilities.invokeLater(() -> finalController.startSignProcess(signParameters));
            } else {
                // Any other operation posts no work, so the caller is released at once.
                countDownLatch.countDown();
            }
        }

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            BundleLog.LOG.error(e.getMessage(), e);
        }
        // If nothing recorded a result, the step counts as success with message "ok"; for example,
        // an "update" call reports success this way.
        if (reqIdToProcessResult.get(parameters.getProcessId()) == null) {
            reqIdToProcessResult.put(parameters.getProcessId(), new ProcessResult(ErrorCode.SUCCESS.getErrorCode(), "ok"));
        }

        // Records the outcome on the controller, so the next call's parameter check can reject a
        // session that already failed.
        if (reqIdToProcessResult.get(parameters.getProcessId()).getErrorCode() != ErrorCode.SUCCESS.getErrorCode()) {
            controller.setLastOperationResult(ControllerWithDownloadProgressFunctional.LastOperationResult.FAILED);
        } else {
            controller.setLastOperationResult(ControllerWithDownloadProgressFunctional.LastOperationResult.OK);
        }

        RespObj<String> respObj = prepareResponse(parameters.getProcessId());
        // Only "sign" ends the session; after "update", the controller stays in the map for the
        // next call, although prepareResponse has already cleared inProcess.
        if (parameters.getOperation().equalsIgnoreCase("sign")) {
            resetAllData();
        }
        return getJson(respObj);
    }

    /**
     * Not synchronized, so it can run while a signing call blocks on its latch holding the
     * monitor. It brings the single controller's window forward and reports that id's recorded
     * result, or GENERAL if none exists, and then removes the result.
     */
    public String upModuleWindow() throws InvalidParametersException {
        if (reqIdToController.size() > 1) {
            throw new InvalidParametersException("there is more than 1 controllers in process");
        }
        Controller currentController = reqIdToController.values().iterator().next();
        currentController.upModuleWindow();
        RespObj<String> respObj = new RespObj<>();
        ProcessResult processResult = reqIdToProcessResult.get(currentController.getReqId());
        respObj.setProcessId(currentController.getReqId());
        if (processResult != null) {
            respObj.setErrorCode(processResult.getErrorCode());
            respObj.setErrorMessage(processResult.getErrorMessage());
        } else {
            respObj.setErrorCode(ErrorCode.GENERAL.getErrorCode());
            respObj.setErrorMessage("Error during up module window process");
        }
        reqIdToProcessResult.remove(currentController.getReqId());
        return getJson(respObj);
    }

    /**
     * Returns one of three responses: GENERAL with GENERAL_ERROR when no result exists, the stored
     * code and message (or GENERAL_ERROR) on failure, or SUCCESS with the hex signature as data.
     */
    private RespObj<String> prepareResponse(String reqId) {
        RespObj<String> respObj = new RespObj<>();
        if (reqIdToProcessResult.get(reqId) == null) {
            respObj.setProcessId(reqId);
            respObj.setErrorCode(ErrorCode.GENERAL.getErrorCode());
            respObj.setErrorMessage(GENERAL_ERROR);
        } else {
            respObj.setProcessId(reqId);
            if (reqIdToProcessResult.get(reqId).getErrorCode() != ErrorCode.SUCCESS.getErrorCode()) {
                respObj.setErrorCode(reqIdToProcessResult.get(reqId).getErrorCode());
                String message = reqIdToProcessResult.get(reqId).getErrorMessage();
                String errorMessage = message == null ? GENERAL_ERROR : message;
                respObj.setErrorMessage(errorMessage);
            } else {
                respObj.setErrorCode(ErrorCode.SUCCESS.getErrorCode());
                respObj.setData(reqIdToProcessResult.get(reqId).getSignInHex());
            }
        }
        // Every response also wipes the temp folder, drops this id's result and clears the busy
        // flag.
        deleteFolderIgnoreErrors(new File(saveFileDirectory));
        reqIdToProcessResult.remove(reqId);
        inProcess = false;
        return respObj;
    }

    private String getJson(Object o) {
        // JSONObject.wrap turns the RespObj into JSON through its getters.
        return JSONObject.wrap(o).toString();
    }

    /**
     * Process id and sign method are required for every type; URL signing also needs url and
     * filename, base64 signing needs filename and data, auth needs authSignData, and local signing
     * needs nothing extra.
     */
    private boolean checkSignParameters(SignParameters signParameters, SignType signType) {

        if (signParameters.getProcessId() == null) return false;
        if (signParameters.getSignMethod() == null) return false;

        switch (signType) {
            case SIGN_FILE_URL:
                if (signParameters.getUrl() == null) return false;
                if (signParameters.getFilename() == null) return false;
                break;
            case SIGN_FILE:
                if (signParameters.getFilename() == null) return false;
                if (signParameters.getFileBase64() == null) return false;
                break;
            case SIGN_JSON:
                if (signParameters.getAuthSignData() == null) return false;
                break;
        }
        // While busy, only a request whose process id already has a controller passes; any other
        // id is logged and rejected.
        if (inProcess && reqIdToController.get(signParameters.getProcessId()) == null) {
            BundleLog.LOG.info("process id mismatch. expected: " +
                    reqIdToController.keySet() + " actual: " + signParameters.getProcessId());
            return false;
        }

        return true;
    }

    private boolean checkDownloadProcessParameters(DownloadProgressParameters parameters, String fileBase64) {

        if (parameters.getOperation() == null) return false;
        if (parameters.getProcessId() == null) return false;
        if (parameters.getFilename() == null) return false;
        if (parameters.getSignMethod() == null) return false;
        // A session whose last step failed is refused, which also keeps downloadProgress from
        // posting work for it.
        if (reqIdToController.get(parameters.getProcessId()) != null &&
                ((ControllerWithDownloadProgressFunctional) reqIdToController.get(parameters.getProcessId()))
                        .getLastOperationResult() == ControllerWithDownloadProgressFunctional.LastOperationResult.FAILED)
            return false;
        // Only operation "pdf", matched case-insensitively, needs the file; for example, "update"
        // with no file passes, while "PDF" with no file fails.
        if (!parameters.getOperation().equalsIgnoreCase("pdf")) return true;
        return fileBase64 != null;
    }

    /**
     * Public and static, so the whole state can be cleared without an instance.
     */
    public static void resetAllData() {
        inProcess = false;
        reqIdToProcessResult.clear();
        reqIdToController.clear();
        BundleLog.LOG.info("all data reset");
    }
}

/*
 * Parses the source string as JSON into AuthParameters and stores its target as the filename;
 * nothing is written to disk. After a valid target, observers get an IN_PROCESS notification and
 * then COMPLETED. Parse failures, a null result or a missing target end in ERROR with
 * INVALID_ARGS.
 */
package kz.dorrelio.tinysigner.controller.filemanager;

import com.google.gson.Gson;

import kz.dorrelio.tinysigner.common.BundleLog;
import kz.dorrelio.tinysigner.entities.ErrorCode;
import kz.dorrelio.tinysigner.entities.request.AuthParameters;
import kz.dorrelio.tinysigner.utils.Utils;

public class JsonDataManager extends FileManager {

    public JsonDataManager(final String source, final String saveTo, final String filename) throws Exception {
        super(source, saveTo, filename);
    }

    @Override
    protected void error(final String errorMessage) {
        fileInfo.setStatus(ProcessStatus.ERROR);
        fileInfo.setErrorMessage(errorMessage);
        stateChanged();
    }

    /**
     * Left empty, so cancelling does not change the status.
     */
    @Override
    public void cancel() {
    }

    @Override
    public void run() {
        Gson gson = new Gson();
        try {
            AuthParameters authParameters = gson.fromJson(fileInfo.getSource(), AuthParameters.class);
            // Gson returns null for empty input, so the resulting NullPointerException lands in
            // the same catch as a missing target.
            if (authParameters.getTarget() == null) {
                throw new Exception("invalid target param");
            } else {
                fileInfo.setFilename(authParameters.getTarget());
                fileInfo.setStatus(ProcessStatus.IN_PROCESS);
                stateChanged();
            }
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            fileInfo.setErrorCode(ErrorCode.INVALID_ARGS.getErrorCode());
            error(Utils.getI18nMessage("filemanager.data.args.incorrect"));
            return;
        }
        fileInfo.setStatus(ProcessStatus.COMPLETED);
        stateChanged();
    }
}

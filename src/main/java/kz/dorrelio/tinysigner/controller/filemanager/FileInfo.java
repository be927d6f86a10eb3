/*
 * Mutable state record shared by a FileManager and its observers: source, target path and name,
 * progress counters, status and error details. It is read and written from the worker thread
 * through plain accessors.
 */
package kz.dorrelio.tinysigner.controller.filemanager;

public class FileInfo {

    private String source;
    /**
     * Counts the bytes already written. It is also the file offset seeked to before writing and,
     * for remote downloads, the start of the Range request.
     */
    private int proceed;
    /**
     * Holds -1 until a manager learns the length; the remote manager stores -1 or 0 when the
     * server gives no usable length.
     */
    private int size;
    private FileManager.ProcessStatus status;
    private String pathToSave;
    private String filename;
    private String errorMessage;
    /**
     * Stays 0 until a manager sets a code; the remote error handler treats 0 as unset.
     */
    private int errorCode;
    private boolean unknownContentLength;

    public FileInfo(final String source, final String saveTo, final String filename) {
        this.source = source;
        size = -1;
        proceed = 0;
        pathToSave = saveTo;
        this.filename = filename;
        // Starting in IN_PROCESS lets the copy loops run without an explicit start transition.
        status = FileManager.ProcessStatus.IN_PROCESS;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public int getProceed() {
        return proceed;
    }

    public void setProceed(final int proceed) {
        this.proceed = proceed;
    }

    public int getSize() {
        return size;
    }

    public void setSize(final int size) {
        this.size = size;
    }

    public FileManager.ProcessStatus getStatus() {
        return status;
    }

    public void setStatus(final FileManager.ProcessStatus status) {
        this.status = status;
    }

    public String getPathToSave() {
        return pathToSave;
    }

    public void setPathToSave(final String pathToSave) {
        this.pathToSave = pathToSave;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isUnknownContentLength() {
        return unknownContentLength;
    }

    public void setUnknownContentLength(final boolean unknownContentLength) {
        this.unknownContentLength = unknownContentLength;
    }
}

/*
 * Request parameters for a progress report: an operation name, the bytes downloaded so far and the
 * total size.
 */
package kz.dorrelio.tinysigner.entities.request;

public class DownloadProgressParameters extends Parameters {
    private String operation;
    /**
     * Boxed Integer, so the value is null when absent, unlike a primitive int. Unboxing a null
     * throws a NullPointerException.
     */
    private Integer byteDownloaded;
    private Integer totalSize;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Integer getByteDownloaded() {
        return byteDownloaded;
    }

    public void setByteDownloaded(Integer byteDownloaded) {
        this.byteDownloaded = byteDownloaded;
    }

    public Integer getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Integer totalSize) {
        this.totalSize = totalSize;
    }
}

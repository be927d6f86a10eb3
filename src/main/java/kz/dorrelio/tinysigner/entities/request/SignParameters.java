/*
 * Request parameters for signing: a file URL, the file content as Base64 and authentication sign
 * data. Each field is null until set.
 */
package kz.dorrelio.tinysigner.entities.request;

public class SignParameters extends Parameters {
    private String url;
    private String fileBase64;
    private String authSignData;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileBase64() {
        return fileBase64;
    }

    public void setFileBase64(String fileBase64) {
        this.fileBase64 = fileBase64;
    }

    public String getAuthSignData() {
        return authSignData;
    }

    public void setAuthSignData(String authSignData) {
        this.authSignData = authSignData;
    }
}

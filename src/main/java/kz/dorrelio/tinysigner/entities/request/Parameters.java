/*
 * Holds the request fields as a plain bean, with a getter and setter for each, so a JSON mapper or
 * a caller can fill any subset; nothing here validates or defaults a field, so every reader must
 * handle null.
 */
package kz.dorrelio.tinysigner.entities.request;

/**
 * Fields common to every request; all stay null until set.
 */
public class Parameters {
    private String processId;
    private String filename;
    private String signMethod;
    private String iin;
    private String bin;
    private CertType certType;
    /**
     * The array is stored and returned as the same reference, so a change the caller makes to it
     * later shows through getOids.
     */
    private String[] oids;
    private String locale;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSignMethod() {
        return signMethod;
    }

    public void setSignMethod(String signMethod) {
        this.signMethod = signMethod;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public CertType getCertType() {
        return certType;
    }

    public void setCertType(CertType certType) {
        this.certType = certType;
    }

    public String[] getOids() {
        return oids;
    }

    public void setOids(String[] oids) {
        this.oids = oids;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}

/*
 * Holds mutable state for an operation. This covers download progress counters, where to save
 * output, a CMS path and the file name. It also holds signing options such as detached mode, the
 * required IIN and BIN, the certificate type and OIDs. The rest is the current key-storage
 * selection, the available tokens, the last successful PKCS12 key directory and path, a message
 * and the verification results. clearStorageInfo resets the key selection held in the
 * KeyStorageInfo but keeps its storage type.
 */
package kz.dorrelio.tinysigner.model;

import java.util.List;

import kz.dorrelio.tinysigner.entities.AdditionalSignInfo;
import kz.dorrelio.tinysigner.entities.KeyStorageInfo;
import kz.dorrelio.tinysigner.entities.request.CertType;

public class Model {
    /**
     * Both counters default to 0 until set, so a caller computing progress from them must handle a
     * zero total.
     */
    private int totalSize;
    private int downloaded;
    private String saveToPath;
    private String cmsPath;
    private boolean detached;
    private String fileName;
    /**
     * Defaults to false until set.
     */
    private boolean signaturesInvalid;
    private String requiredIin;
    private String requiredBin;
    /**
     * Has no default value: it is null until set, not CertType.ALL.
     */
    private CertType certType;
    /**
     * Stored and returned as the same array, with no copy, so a caller that changes the array
     * changes the model.
     */
    private String[] oids;
    /**
     * Null until set. The setter stores the given list itself.
     */
    private List<String> availableTokens;
    private KeyStorageInfo keyStorageInfo;
    private String message;
    private String lastSuccessP12KeyDirectory;
    private String lastSuccessP12KeyFullPath;
    /**
     * Null until set. It holds whatever list the caller passes in.
     */
    private List<AdditionalSignInfo> signVerResults;

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSaveToPath() {
        return saveToPath;
    }

    public void setSaveToPath(String saveToPath) {
        this.saveToPath = saveToPath;
    }

    public List<String> getAvailableTokens() {
        return availableTokens;
    }

    public void setAvailableTokens(List<String> availableTokens) {
        this.availableTokens = availableTokens;
    }

    public KeyStorageInfo getKeyStorageInfo() {
        return keyStorageInfo;
    }

    public void setKeyStorageInfo(KeyStorageInfo keyStorageInfo) {
        this.keyStorageInfo = keyStorageInfo;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLastSuccessP12KeyDirectory() {
        return lastSuccessP12KeyDirectory;
    }

    public void setLastSuccessP12KeyDirectory(String lastSuccessP12KeyDirectory) {
        this.lastSuccessP12KeyDirectory = lastSuccessP12KeyDirectory;
    }

    public String getLastSuccessP12KeyFullPath() {
        return lastSuccessP12KeyFullPath;
    }

    public void setLastSuccessP12KeyFullPath(String lastSuccessP12KeyFullPath) {
        this.lastSuccessP12KeyFullPath = lastSuccessP12KeyFullPath;
    }

    public String getCmsPath() {
        return cmsPath;
    }

    public void setCmsPath(String cmsPath) {
        this.cmsPath = cmsPath;
    }

    public List<AdditionalSignInfo> getSignVerResults() {
        return signVerResults;
    }

    public void setSignVerResults(List<AdditionalSignInfo> signVerResults) {
        this.signVerResults = signVerResults;
    }

    /**
     * Needs keyStorageInfo to be set first, otherwise it throws a NullPointerException. It clears
     * the KeyStore, password, container, alias and key map, but not the storage, so the same
     * storage type stays selected.
     */
    public void clearStorageInfo() {
        // The KeyStore is cleared first. Every other selection field is then reset the same way,
        // so nothing from the previous key is left.
        keyStorageInfo.setKeyStore(null);
        keyStorageInfo.setPassword(null);
        keyStorageInfo.setContainer(null);
        keyStorageInfo.setAlias(null);
        keyStorageInfo.setAvailableKeys(null);
    }

    public boolean isDetached() {
        return detached;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    public String getRequiredIin() {
        return requiredIin;
    }

    public void setRequiredIin(String requiredIin) {
        this.requiredIin = requiredIin;
    }

    public String getRequiredBin() {
        return requiredBin;
    }

    public void setRequiredBin(String requiredBin) {
        this.requiredBin = requiredBin;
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

    public boolean isSignaturesInvalid() {
        return signaturesInvalid;
    }

    public void setSignaturesInvalid(boolean signaturesInvalid) {
        this.signaturesInvalid = signaturesInvalid;
    }
}

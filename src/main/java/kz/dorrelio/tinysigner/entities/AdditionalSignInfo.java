package kz.dorrelio.tinysigner.entities;

import java.util.Map;

/**
 * Verification outcome of one signature: signer name, sign date, overall result and the result of
 * each check, keyed by its localized label.
 */
public class AdditionalSignInfo {
    private String name;
    private String date;
    private SignVerResult totalResult;
    private Map<String, Object> operationToResult;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public SignVerResult getTotalResult() {
        return totalResult;
    }

    public void setTotalResult(SignVerResult totalResult) {
        this.totalResult = totalResult;
    }

    public Map<String, Object> getOperationToResult() {
        return operationToResult;
    }

    public void setOperationToResult(Map<String, Object> operationToResult) {
        this.operationToResult = operationToResult;
    }
}

/*
 * Carries the outcome of one operation: either an error code with a message, or a signature as a
 * hex string.
 */
package kz.dorrelio.tinysigner.entities;

public class ProcessResult {
    private int errorCode;
    private String signInHex;
    private String errorMessage;

    /**
     * Leaves signInHex null.
     */
    public ProcessResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * The error code stays 0, which equals ErrorCode.SUCCESS, and the message stays null.
     */
    public ProcessResult(String signInHex) {
        this.signInHex = signInHex;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getSignInHex() {
        return signInHex;
    }

    public void setSignInHex(String signInHex) {
        this.signInHex = signInHex;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

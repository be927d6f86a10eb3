/*
 * Carries one call's outcome as a process id, an integer error code, an optional message and a
 * typed payload, each set on its own through setters; the no-argument constructor leaves the code
 * at 0.
 */
package kz.dorrelio.tinysigner.entities;

/**
 * The answer of a module call; serialized through its getters.
 */
public class RespObj<T> {
    private String processId;
    private int errorCode;
    private String errorMessage;
    private T data;

    public RespObj() {
    }

    /**
     * Only the code is preset here; the process id, message and data stay null until set.
     */
    public RespObj(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}

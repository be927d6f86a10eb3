// Stand-in for the crypto library's ProviderUtilException: a provider utility failure carrying a code.
package kz.gov.pki.provider.exception;

public class ProviderUtilException extends Exception {
    private final ProviderUtilExceptionCode code;

    public ProviderUtilException(ProviderUtilExceptionCode code) {
        super(code.name());
        this.code = code;
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, Throwable cause) {
        super(code.name() + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
        this.code = code;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }

    /** Password tries left on a device, or -1 when not known (always, in the stand-ins). */
    public int getTryCount() {
        return -1;
    }
}

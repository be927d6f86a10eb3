// Stand-in for the crypto library's KalkanException: an error with a code and named details.
package kz.gov.pki.kalkan.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/** An error carrying an {@link OCSPCode} and optional named details (shown in the message). */
public class KalkanException extends Exception {

    private static final long serialVersionUID = 1L;

    private final OCSPCode code;
    private final Map<String, Object> details = new LinkedHashMap<>();

    /** An error with this code. */
    public KalkanException(OCSPCode code) {
        this.code = code;
    }

    /** An error with this code, caused by {@code cause}. */
    public KalkanException(Throwable cause, OCSPCode code) {
        super(cause);
        this.code = code;
    }

    /** The code. */
    public OCSPCode getErrorCode() {
        return code;
    }

    /** Adds a named detail and returns this exception. */
    public KalkanException set(String key, Object value) {
        details.put(key, value);
        return this;
    }

    @Override
    public String getMessage() {
        return details.isEmpty() ? String.valueOf(code) : code + " " + details;
    }
}

// Stand-in for the crypto library's OCSPException: an error while building or reading OCSP messages.
package kz.gov.pki.kalkan.ocsp;

/** An OCSP processing error. */
public class OCSPException extends Exception {

    private static final long serialVersionUID = 1L;

    /** An error with this message. */
    public OCSPException(String msg) {
        super(msg);
    }

    /** An error with this message and cause. */
    public OCSPException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

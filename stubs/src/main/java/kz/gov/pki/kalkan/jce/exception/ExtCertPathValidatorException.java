// Stand-in for the crypto library's ExtCertPathValidatorException: a path validation error keeping its cause.
package kz.gov.pki.kalkan.jce.exception;

import java.security.cert.CertPathValidatorException;

/** A certificate path validation error whose cause tells what failed (expiry, revocation, ...). */
public class ExtCertPathValidatorException extends CertPathValidatorException {

    private static final long serialVersionUID = 1L;

    /** An error with this message and cause. */
    public ExtCertPathValidatorException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

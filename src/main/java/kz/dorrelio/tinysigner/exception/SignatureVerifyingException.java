/*
 * Checked exception for a signature that cannot be verified, with a message and an optional cause.
 */
package kz.dorrelio.tinysigner.exception;

public class SignatureVerifyingException extends Exception{
    public SignatureVerifyingException(String s) {
        super(s);
    }

    public SignatureVerifyingException(String s, Throwable throwable) {
        super(s, throwable);
    }
}

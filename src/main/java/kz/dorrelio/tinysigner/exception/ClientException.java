/*
 * Checked exception for client-side failures, with an optional message and cause.
 */
package kz.dorrelio.tinysigner.exception;

public class ClientException extends Exception {

    public ClientException() {
        super();
    }

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String s, Throwable throwable) {
        super(s, throwable);
    }
}

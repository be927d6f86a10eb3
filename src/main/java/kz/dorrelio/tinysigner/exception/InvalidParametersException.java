/*
 * Checked exception for request parameters that fail checks; it carries only a message.
 */
package kz.dorrelio.tinysigner.exception;

public class InvalidParametersException extends Exception {
    public InvalidParametersException(String s) {
        super(s);
    }
}

package kz.dorrelio.tinysigner.entities.request;

/**
 * The authentication data to sign; only its target is read.
 */
public class AuthParameters {
    private String target;

    public String getTarget() {
        return target;
    }
}

// Stand-in for the crypto library's CMSException: a failure reading or making CMS data.
package kz.gov.pki.kalkan.jce.provider.cms;

public class CMSException extends Exception {

    public CMSException(String message) {
        super(message);
    }

    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the crypto library's SingleResp: the status of one certificate in an OCSP response, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.CertificateStatus;

/** One certificate's status in a basic OCSP response. */
public class SingleResp {

    private final org.bouncycastle.cert.ocsp.SingleResp resp;

    SingleResp(org.bouncycastle.cert.ocsp.SingleResp resp) {
        this.resp = resp;
    }

    /** The time the status was known correct. */
    public Date getThisUpdate() {
        return resp.getThisUpdate();
    }

    /** When newer information will be available, or null. */
    public Date getNextUpdate() {
        return resp.getNextUpdate();
    }

    /** The certificate this is about. */
    public CertificateID getCertID() {
        return new CertificateID(resp.getCertID());
    }

    /** Null for good, else a {@link RevokedStatus} or an {@link UnknownStatus}. */
    public Object getCertStatus() {
        CertificateStatus s = resp.getCertStatus();
        if (s == null) {
            return null;
        }
        if (s instanceof org.bouncycastle.cert.ocsp.RevokedStatus) {
            return new RevokedStatus((org.bouncycastle.cert.ocsp.RevokedStatus) s);
        }
        return new UnknownStatus();
    }
}

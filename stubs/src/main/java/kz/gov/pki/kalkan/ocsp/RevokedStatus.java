// Stand-in for the crypto library's RevokedStatus: an OCSP "revoked" certificate status, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.ocsp;

import java.util.Date;

/** A revoked certificate's status: when, and optionally why (RFC 5280 CRLReason). */
public class RevokedStatus {

    private final org.bouncycastle.cert.ocsp.RevokedStatus status;

    RevokedStatus(org.bouncycastle.cert.ocsp.RevokedStatus status) {
        this.status = status;
    }

    /** When it was revoked. */
    public Date getRevocationTime() {
        return status.getRevocationTime();
    }

    /** Whether a reason is given. */
    public boolean hasRevocationReason() {
        return status.hasRevocationReason();
    }

    /** The CRLReason code; throws IllegalStateException if none is given. */
    public int getRevocationReason() {
        return status.getRevocationReason();
    }
}

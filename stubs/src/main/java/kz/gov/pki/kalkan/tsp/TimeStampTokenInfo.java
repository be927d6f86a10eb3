// Stand-in for the crypto library's TimeStampTokenInfo: the content of a time-stamp token, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.tsp;

import java.util.Date;

public class TimeStampTokenInfo {
    private final org.bouncycastle.tsp.TimeStampTokenInfo info;

    /** For other stand-ins: wraps Bouncy Castle's token info. */
    public TimeStampTokenInfo(org.bouncycastle.tsp.TimeStampTokenInfo info) {
        this.info = info;
    }

    /** The time the TSA stamped. */
    public Date getGenTime() {
        return info.getGenTime();
    }
}

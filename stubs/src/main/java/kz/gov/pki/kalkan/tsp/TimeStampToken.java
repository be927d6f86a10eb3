// Stand-in for the crypto library's TimeStampToken: an RFC 3161 time-stamp token, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.tsp;

public class TimeStampToken {
    private final org.bouncycastle.tsp.TimeStampToken token;

    /** For other stand-ins: wraps Bouncy Castle's token. */
    public TimeStampToken(org.bouncycastle.tsp.TimeStampToken token) {
        this.token = token;
    }

    /** For other stand-ins. */
    public org.bouncycastle.tsp.TimeStampToken toBC() {
        return token;
    }

    public TimeStampTokenInfo getTimeStampInfo() {
        return new TimeStampTokenInfo(token.getTimeStampInfo());
    }
}

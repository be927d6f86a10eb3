// Stand-in for the crypto library's TSAPolicy: time-stamp policies asked of the TSA.
package kz.gov.pki.reference;

public enum TSAPolicy {
    /** Stand-in policy under the example arc 2.999. */
    TSA_RSA("2.999.1.1");

    private final String policyOid;

    TSAPolicy(String policyOid) {
        this.policyOid = policyOid;
    }

    public String getPolicyOid() {
        return policyOid;
    }
}

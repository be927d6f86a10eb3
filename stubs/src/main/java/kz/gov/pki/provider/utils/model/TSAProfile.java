// Stand-in for the crypto library's TSAProfile: how to ask the TSA for a time-stamp.
package kz.gov.pki.provider.utils.model;

import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.TSAPolicy;

public class TSAProfile {
    private KalkanHashAlgorithm hashAlgorithm = KalkanHashAlgorithm.HASH_SHA256;
    private KNCAServiceRequestMethod requestMethod;
    private TSAPolicy tsaPolicy = TSAPolicy.TSA_RSA;

    public KalkanHashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(KalkanHashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setRequestMethod(KNCAServiceRequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public TSAPolicy getTsaPolicy() {
        return tsaPolicy;
    }

    public void setTsaPolicy(TSAPolicy tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }
}

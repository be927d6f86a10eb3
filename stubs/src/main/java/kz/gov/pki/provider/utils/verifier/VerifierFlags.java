// Stand-in for the crypto library's VerifierFlags: which certificate checks to make, and for what purpose.
package kz.gov.pki.provider.utils.verifier;

import java.util.EnumSet;
import java.util.Set;

public class VerifierFlags {
    private final String purpose;
    private final Set<VerifierType> types = EnumSet.allOf(VerifierType.class);

    /**
     * @param purpose "SIGNATURE" or "AUTH"; all checks are on at first
     */
    public VerifierFlags(String purpose) {
        if (!"SIGNATURE".equals(purpose) && !"AUTH".equals(purpose)) {
            throw new IllegalArgumentException("unknown purpose: " + purpose);
        }
        this.purpose = purpose;
    }

    public void removeVerifyerType(VerifierType type) {
        types.remove(type);
    }

    public boolean contains(VerifierType type) {
        return types.contains(type);
    }

    public String getPurpose() {
        return purpose;
    }
}

// Stand-in for the crypto library's SignerInformationStore: the signers of CMS signed data.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SignerInformationStore {
    private final List<SignerInformation> signers;

    /** For other stand-ins: wraps Bouncy Castle's store. */
    public SignerInformationStore(org.bouncycastle.cms.SignerInformationStore store) {
        List<SignerInformation> list = new ArrayList<>();
        for (org.bouncycastle.cms.SignerInformation s : store.getSigners()) {
            list.add(new SignerInformation(s));
        }
        this.signers = Collections.unmodifiableList(list);
    }

    public Collection<SignerInformation> getSigners() {
        return signers;
    }
}

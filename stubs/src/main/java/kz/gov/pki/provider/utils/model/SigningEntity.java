// Stand-in for the crypto library's SigningEntity: a private key with its certificate chain.
package kz.gov.pki.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SigningEntity {
    private final PrivateKey key;
    private final X509Certificate[] certificateChain;

    /**
     * @param certificateChain the signer's certificate first, then its CAs
     */
    public SigningEntity(PrivateKey key, X509Certificate[] certificateChain) {
        this.key = key;
        this.certificateChain = certificateChain.clone();
    }

    public PrivateKey getKey() {
        return key;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain.clone();
    }

    /** The signer's own certificate. */
    public X509Certificate getCertificate() {
        return certificateChain[0];
    }
}

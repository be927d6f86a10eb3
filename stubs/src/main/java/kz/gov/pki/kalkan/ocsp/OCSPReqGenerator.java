// Stand-in for the crypto library's OCSPReqGenerator: builds unsigned OCSP requests, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.ocsp;

import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

import kz.gov.pki.kalkan.asn1.x509.X509Extensions;

/** Builds an unsigned OCSP request. */
public class OCSPReqGenerator {

    private final OCSPReqBuilder builder = new OCSPReqBuilder();

    /** Asks about this certificate. */
    public void addRequest(CertificateID certId) {
        builder.addRequest(certId.toBC());
    }

    /** Sets the request extensions (e.g. a nonce). */
    public void setRequestExtensions(X509Extensions extensions) {
        builder.setRequestExtensions(extensions.toExtensions());
    }

    /** The request. */
    public OCSPReq generate() throws OCSPException {
        try {
            return new OCSPReq(builder.build());
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new OCSPException(e.getMessage(), e);
        }
    }
}

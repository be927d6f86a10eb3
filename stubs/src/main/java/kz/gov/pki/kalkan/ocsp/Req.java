// Stand-in for the crypto library's OCSP Req: one certificate asked about in an OCSP request, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.ocsp;

/** One entry of an OCSP request. */
public class Req {

    private final org.bouncycastle.cert.ocsp.Req req;

    Req(org.bouncycastle.cert.ocsp.Req req) {
        this.req = req;
    }

    /** The certificate asked about. */
    public CertificateID getCertID() {
        return new CertificateID(req.getCertID());
    }
}

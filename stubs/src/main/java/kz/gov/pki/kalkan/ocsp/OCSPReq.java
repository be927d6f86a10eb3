// Stand-in for the crypto library's OCSPReq: an OCSP request (RFC 6960), handing on to Bouncy Castle.
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;

/** An OCSP request. */
public class OCSPReq {

    private final org.bouncycastle.cert.ocsp.OCSPReq req;

    OCSPReq(org.bouncycastle.cert.ocsp.OCSPReq req) {
        this.req = req;
    }

    /** The DER encoding. */
    public byte[] getEncoded() throws IOException {
        return req.getEncoded();
    }

    /** The certificates asked about. */
    public Req[] getRequestList() {
        org.bouncycastle.cert.ocsp.Req[] list = req.getRequestList();
        Req[] out = new Req[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = new Req(list[i]);
        }
        return out;
    }
}

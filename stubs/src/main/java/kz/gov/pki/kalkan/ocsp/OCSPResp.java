// Stand-in for the crypto library's OCSPResp: an OCSP response (RFC 6960) read from a stream, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;

import kz.gov.pki.kalkan.asn1.DERObject;

/** An OCSP response. */
public class OCSPResp {

    private final org.bouncycastle.cert.ocsp.OCSPResp resp;

    /** Reads a DER response. */
    public OCSPResp(InputStream in) throws IOException {
        this.resp = new org.bouncycastle.cert.ocsp.OCSPResp(in);
    }

    /** The responseStatus: 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater, 5 sigRequired, 6 unauthorized. */
    public int getStatus() {
        return resp.getStatus();
    }

    /** A {@link BasicOCSPResp} for a basic response, null when there is no response body. */
    public Object getResponseObject() throws OCSPException {
        Object o;
        try {
            o = resp.getResponseObject();
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new OCSPException(e.getMessage(), e);
        }
        if (o instanceof org.bouncycastle.cert.ocsp.BasicOCSPResp) {
            return new BasicOCSPResp((org.bouncycastle.cert.ocsp.BasicOCSPResp) o);
        }
        return o instanceof ASN1Encodable ? DERObject.wrap((ASN1Encodable) o) : o;
    }
}

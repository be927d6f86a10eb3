// Stand-in for the crypto library's PKIXUtil: certification path validation against a CA list, handing on to the JDK's PKIX.
package kz.gov.pki.provider.utils;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kz.gov.pki.kalkan.jce.exception.ExtCertPathValidatorException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;

/**
 * Validates a certificate's path up to a CA of the given list (revocation not checked).
 */
public class PKIXUtil {
    private static final int MAX_PATH = 10;

    private final X509Certificate cert;
    private final Collection<X509Certificate> caCerts;
    private Date date;

    public PKIXUtil(X509Certificate cert, Collection<X509Certificate> caCerts) {
        this.cert = cert;
        this.caCerts = caCerts == null ? Collections.emptyList() : caCerts;
    }

    /** Validates as of this date instead of now. */
    public PKIXUtil withDate(Date date) {
        this.date = date;
        return this;
    }

    /**
     * Builds the path by issuer names through the CA list and validates it with PKIX, the topmost CA
     * found being the trust anchor. No issuer in the list gives ISSUER_CERT_NOT_FOUND. A failed
     * validation gives CERT_PATH_NOT_VALID caused by a CertPathBuilderException, caused by an
     * ExtCertPathValidatorException, caused by the root reason (e.g. CertificateExpiredException).
     */
    public void validate() throws ProviderUtilException {
        List<X509Certificate> path = new ArrayList<>();
        path.add(cert);
        X509Certificate anchor = null;
        X509Certificate current = cert;
        for (int i = 0; i < MAX_PATH; i++) {
            X509Certificate issuer = findIssuer(current);
            if (issuer == null) {
                break;
            }
            if (anchor != null) {
                path.add(anchor);
            }
            anchor = issuer;
            if (issuer.getSubjectX500Principal().equals(issuer.getIssuerX500Principal())) {
                break;
            }
            current = issuer;
        }
        if (anchor == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND);
        }
        try {
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(path);
            PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
            params.setRevocationEnabled(false);
            params.setDate(date);
            CertPathValidator.getInstance("PKIX").validate(certPath, params);
        } catch (GeneralSecurityException e) {
            Throwable reason = rootReason(e);
            ExtCertPathValidatorException ext = new ExtCertPathValidatorException(e.getMessage(), reason);
            throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_PATH_NOT_VALID,
                    new CertPathBuilderException(e.getMessage(), ext));
        }
    }

    /** A CA of the list whose subject is the certificate's issuer and whose key verifies it, else one whose subject matches. */
    private X509Certificate findIssuer(X509Certificate c) {
        X509Certificate byName = null;
        for (X509Certificate ca : caCerts) {
            if (ca.equals(c) || !ca.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                continue;
            }
            try {
                c.verify(ca.getPublicKey());
                return ca;
            } catch (GeneralSecurityException e) {
                byName = byName == null ? ca : byName;
            }
        }
        return byName;
    }

    /** The validity failure inside the JCA failure, if any; else the JCA failure itself. */
    private static Throwable rootReason(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException) {
                return t;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return e;
    }
}

// Stand-in for the crypto library's TSPUtil: checking a signature time-stamp, handing on to Bouncy Castle.
package kz.gov.pki.provider.utils;

import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collection;

import kz.gov.pki.kalkan.tsp.TimeStampToken;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public final class TSPUtil {

    private TSPUtil() {
    }

    /**
     * Checks that the token's message imprint is the hash of the signature value (under the
     * imprint's algorithm) and that the token verifies with the TSA certificate it carries.
     */
    public static void validateTimeStampToken(TimeStampToken token, byte[] signature, Provider provider)
            throws ProviderUtilException {
        org.bouncycastle.tsp.TimeStampToken bc = token.toBC();
        try {
            TimeStampTokenInfo info = bc.getTimeStampInfo();
            byte[] digest = MessageDigest.getInstance(info.getMessageImprintAlgOID().getId(), provider).digest(signature);
            if (!Arrays.equals(digest, info.getMessageImprintDigest())) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.TSP_TOKEN_NOT_VALID,
                        new IllegalStateException("time-stamp imprint does not match the signature"));
            }
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> tsaCerts = bc.getCertificates().getMatches(bc.getSID());
            if (tsaCerts.isEmpty()) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.TSP_TOKEN_NOT_VALID,
                        new IllegalStateException("time-stamp token carries no TSA certificate"));
            }
            bc.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(tsaCerts.iterator().next()));
        } catch (ProviderUtilException e) {
            throw e;
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSP_TOKEN_NOT_VALID, e);
        }
    }
}

// Stand-in for the crypto library's JCA provider: Bouncy Castle's algorithms plus the JDK's JKS key store, named KALKAN.
package kz.gov.pki.kalkan.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A provider named {@code KALKAN} offering every Bouncy Castle algorithm and {@code KeyStore.JKS}.
 */
public class KalkanProvider extends Provider {

    public KalkanProvider() {
        super("KALKAN", "1.0", "Stand-in provider: Bouncy Castle algorithms plus JDK JKS");
        putAll(new BouncyCastleProvider());
        put("KeyStore.JKS", JksKeyStoreSpi.class.getName());
    }

    /**
     * KeyStore.JKS: hands every call on to the JDK's JKS key store.
     */
    public static final class JksKeyStoreSpi extends KeyStoreSpi {
        private final KeyStore jks;

        public JksKeyStoreSpi() throws KeyStoreException {
            try {
                jks = KeyStore.getInstance("JKS", "SUN");
            } catch (java.security.NoSuchProviderException e) {
                throw new KeyStoreException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return jks.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> jks.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> jks.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> jks.getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            jks.setKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            jks.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            jks.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            jks.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(jks::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> jks.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(jks::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> jks.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> jks.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> jks.getCertificateAlias(cert));
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                jks.store(stream, password);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            jks.load(stream, password);
        }

        private interface KsCall<T> {
            T run() throws KeyStoreException;
        }

        /** The outer KeyStore only calls these once loaded, so the JDK store cannot be uninitialized here. */
        private static <T> T call(KsCall<T> c) {
            try {
                return c.run();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

// Stand-in for the crypto library's KeyStoreUtil: opening key stores and reading keys, including a plain token stand-in (a device: see below).
package kz.gov.pki.provider.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KeyStoreEntry;

import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;

/**
 * Key store access. PKCS12: the container is the path of a .p12 file.
 * <p>
 * Token stand-in (a device, kept plain): with the system property {@code stub.token.dir} unset no
 * reader is attached and every storage has no slots. Set to a folder, each subfolder named after a
 * {@link Storage} is a reader and each PKCS#12 file in it ({@code .p12}/{@code .pfx}) is a slot named
 * by its file name; opening a slot opens that file with the PIN as its password. PKCS12 has no slots.
 */
public final class KeyStoreUtil {

    /** System property naming the token stand-in folder. */
    private static final String TOKEN_DIR_PROPERTY = "stub.token.dir";

    private KeyStoreUtil() {
    }

    /**
     * Opens the key store. A wrong password or PIN gives WRONG_KEYSTORE_PASSWORD.
     */
    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider)
            throws ProviderUtilException {
        if (storage == null || container == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR,
                    new IllegalArgumentException("storage and container are required"));
        }
        File file;
        if (storage == Storage.PKCS12) {
            file = new File(container);
        } else {
            File reader = readerDir(storage);
            if (reader == null || new File(container).getName().length() != container.length()) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR,
                        new IOException("no slot " + container + " in " + storage.getName()));
            }
            file = new File(reader, container);
        }
        return loadPkcs12(file, password, provider);
    }

    /**
     * The key entries of the store whose certificate is of the given type, by alias, in the store's
     * order.
     */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container,
            KNCACertificateType type, char[] password, Provider provider) throws ProviderUtilException {
        KeyStore ks = getKeyStore(storage, container, password, provider);
        Map<String, KeyStoreEntry> entries = new LinkedHashMap<>();
        try {
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!ks.isKeyEntry(alias)) {
                    continue;
                }
                Certificate cert = ks.getCertificate(alias);
                if (cert instanceof X509Certificate
                        && X509Util.getKNCACertificateType((X509Certificate) cert).contains(type)) {
                    entries.put(alias, new KeyStoreEntry((X509Certificate) cert));
                }
            }
        } catch (java.security.KeyStoreException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, e);
        }
        return entries;
    }

    /**
     * The private key under the alias with its certificate chain.
     */
    public static SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password)
            throws ProviderUtilException {
        try {
            Key key = keyStore.getKey(alias, password);
            if (!(key instanceof PrivateKey)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.KEY_NOT_FOUND);
            }
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain == null || chain.length == 0) {
                Certificate cert = keyStore.getCertificate(alias);
                chain = cert == null ? new Certificate[0] : new Certificate[] {cert};
            }
            if (chain.length == 0) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.KEY_NOT_FOUND);
            }
            X509Certificate[] x509Chain = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                x509Chain[i] = (X509Certificate) chain[i];
            }
            return new SigningEntity((PrivateKey) key, x509Chain);
        } catch (UnrecoverableKeyException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, e);
        } catch (java.security.GeneralSecurityException | ClassCastException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEY_NOT_FOUND, e);
        }
    }

    /**
     * The slot names of the storage's reader (see the token stand-in above); empty when there is none.
     */
    public static List<String> loadSlotList(Storage storage) throws CardException, ProviderUtilException, KalkanException {
        File reader = readerDir(storage);
        if (reader == null) {
            return Collections.emptyList();
        }
        List<String> slots = new ArrayList<>();
        File[] files = reader.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName().toLowerCase();
                if (f.isFile() && (n.endsWith(".p12") || n.endsWith(".pfx"))) {
                    slots.add(f.getName());
                }
            }
        }
        Collections.sort(slots);
        return slots;
    }

    /** The reader folder of a token storage, or null when no such reader is attached. */
    private static File readerDir(Storage storage) {
        String dir = System.getProperty(TOKEN_DIR_PROPERTY);
        if (storage == null || storage == Storage.PKCS12 || dir == null || dir.isEmpty()) {
            return null;
        }
        File reader = new File(dir, storage.getName());
        return reader.isDirectory() ? reader : null;
    }

    private static KeyStore loadPkcs12(File file, char[] password, Provider provider) throws ProviderUtilException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, e);
        }
        char[] pwd = password == null ? new char[0] : password;
        if (!macMatches(bytes, pwd)) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD);
        }
        try (InputStream in = new java.io.ByteArrayInputStream(bytes)) {
            KeyStore ks = KeyStore.getInstance("PKCS12", provider);
            ks.load(in, pwd);
            return ks;
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, e);
            }
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, e);
        } catch (java.security.GeneralSecurityException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, e);
        }
    }

    /** False only when the PKCS#12 integrity MAC is present and does not match the password. */
    private static boolean macMatches(byte[] pfx, char[] password) {
        try {
            PKCS12PfxPdu pdu = new PKCS12PfxPdu(pfx);
            return !pdu.hasMac()
                    || pdu.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
        } catch (Exception e) {
            // not readable here: leave the verdict to the key store itself
            return true;
        }
    }
}

/*
 * Holds one key-store selection: the storage type resolved from a view label, the container on it,
 * its password, the opened KeyStore, the chosen alias and the available key entries. The static
 * discovery method lists storage types that have reachable slots. getContainers lists the slots of
 * this object's own storage through KeyStoreUtil.
 */
package kz.dorrelio.tinysigner.entities;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;

import kz.dorrelio.tinysigner.common.BundleLog;
import kz.dorrelio.tinysigner.view.StorageToViewTranslator;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.reference.KeyStoreEntry;

public class KeyStorageInfo {
    private KeyStore keyStore;
    private Storage storage;
    private String container;
    private String password;
    private String alias;
    /**
     * Stays null until a caller supplies the entries through the setter.
     */
    private Map<String, KeyStoreEntry> availableKeys;

    /**
     * Turns the view label into a storage name first, then resolves that name with Storage.get.
     */
    public KeyStorageInfo(String storageName) {
        String storage = StorageToViewTranslator.viewToStorage(storageName);
        this.storage = Storage.get(storage);
    }

    /**
     * PKCS12 is always added first. Each storage type whose slot list loads non-empty is then
     * added. A storage type that throws while being probed is left out without any log entry.
     */
    public static List<String> getAllAvailableStorageTypes() {
        List<String> availableStorageTypes = new ArrayList<>();
        availableStorageTypes.add(Storage.PKCS12.getName());
        for (Storage storage : Storage.values()) {
            try {
                List<String> addresses = KeyStoreUtil.loadSlotList(storage);
                if (!addresses.isEmpty()) {
                    availableStorageTypes.add(storage.getName());
                }
            } catch (Exception ignored) {
            }
        }
        return availableStorageTypes;
    }

    /**
     * If loading slots fails with a card, provider or library error, the error is logged and an
     * empty list is returned. Callers therefore get an empty list rather than an exception.
     */
    public List<String> getContainers() {
        List<String> containers = new ArrayList<>();
        try {
            for (String tName : KeyStoreUtil.loadSlotList(storage)) {
                containers.add(tName);
            }
        } catch (CardException | ProviderUtilException | KalkanException e) {
            BundleLog.LOG.error(e.getMessage(), e);
        }
        return containers;
    }

    public String getAlias() {
        return alias;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public Storage getStorage() {
        return storage;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    /**
     * Builds a new char array from the stored string on each call, and returns null when no
     * password is set.
     */
    public char[] getPassword() {
        return password != null ? password.toCharArray() : null;
    }

    /**
     * Trims surrounding whitespace, so " pass " is stored as "pass". Passing null clears the
     * password.
     */
    public void setPassword(String password) {
        this.password = password != null ? password.trim() : null;
    }

    public Map<String, KeyStoreEntry> getAvailableKeys() {
        return availableKeys;
    }

    public void setAvailableKeys(Map<String, KeyStoreEntry> availableKeys) {
        this.availableKeys = availableKeys;
    }
}

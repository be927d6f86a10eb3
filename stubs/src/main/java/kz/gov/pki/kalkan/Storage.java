// Stand-in for the crypto library's Storage: the kinds of key storage (a PKCS#12 file or a token device).
package kz.gov.pki.kalkan;

/**
 * Key storage kinds. Token kinds are served by the token stand-in in {@code KeyStoreUtil}.
 */
public enum Storage {
    PKCS12("PKCS12"),
    AKKZIDCardStore("AKKZIDCardStore"),
    AKKaztokenStore("AKKaztokenStore");

    private final String name;

    Storage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The storage with the given name, or null when there is none.
     */
    public static Storage get(String name) {
        for (Storage s : values()) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }
}

// Stand-in for the crypto library's KalkanHashAlgorithm: hash algorithms by object identifier.
package kz.gov.pki.reference;

public enum KalkanHashAlgorithm {
    HASH_SHA256("2.16.840.1.101.3.4.2.1");

    private final String oid;

    KalkanHashAlgorithm(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }
}

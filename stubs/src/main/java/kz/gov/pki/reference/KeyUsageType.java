// Stand-in for the crypto library's KeyUsageType: X.509 key usage bits.
package kz.gov.pki.reference;

public enum KeyUsageType {
    DIGITAL_SIGNATURE(0),
    NONREPUDIATION(1),
    KEY_ENCIPHERMENT(2);

    private final int bit;

    KeyUsageType(int bit) {
        this.bit = bit;
    }

    /** Index in {@code X509Certificate.getKeyUsage()}. */
    public int getBit() {
        return bit;
    }
}

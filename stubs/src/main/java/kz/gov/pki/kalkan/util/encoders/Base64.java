// Stand-in for the crypto library's Base64 encoder, handing on to Bouncy Castle.
package kz.gov.pki.kalkan.util.encoders;

/** Base64 (RFC 4648, standard alphabet, padded). */
public final class Base64 {

    private Base64() {
    }

    /** Encodes bytes to a Base64 string. */
    public static String encodeStr(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }

    /** Decodes a Base64 string (whitespace ignored); throws on invalid input. */
    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}

// Stand-in for the crypto library's CMSProcessableByteArray: CMS content held as a byte array.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;
import java.io.OutputStream;

public class CMSProcessableByteArray implements CMSProcessable {
    private final byte[] bytes;

    public CMSProcessableByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(bytes);
    }
}

// Stand-in for the crypto library's CMSProcessable: content of CMS signed data that can be written out.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;
import java.io.OutputStream;

public interface CMSProcessable {

    /**
     * Writes the content bytes to the stream.
     */
    void write(OutputStream out) throws IOException, CMSException;
}

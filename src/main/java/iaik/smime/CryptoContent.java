package iaik.smime;

import javax.mail.Part;

/**
 * An S/MIME content (signed, enveloped, compressed ...) that can be the content of a MIME part.
 */
public interface CryptoContent {

    /**
     * Returns the Content-Type of this content.
     */
    String getContentType();

    /**
     * Sets the headers this content needs (disposition, file name, transfer encoding) on the part.
     */
    void setHeaders(Part part);
}

package iaik.smime;

import java.io.OutputStream;

/**
 * Turns the output of a MIME part into canonical form (CRLF line ends) before it is digested.
 */
public interface Canonicalizer {

    /**
     * Wraps the stream so that the part with the given Content-Type and
     * Content-Transfer-Encoding is written canonically.
     */
    OutputStream canonicalizeOutputStream(OutputStream os, String contentType, String encoding);
}

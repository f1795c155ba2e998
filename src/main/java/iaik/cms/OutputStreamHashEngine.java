package iaik.cms;

import java.io.OutputStream;
import java.security.DigestException;

/**
 * Digests everything written through its output stream.
 */
public interface OutputStreamHashEngine {

    /**
     * Returns the stream to write through; it passes the data on and digests it.
     */
    OutputStream getOutputStream();

    /**
     * Returns the hash of the data written so far.
     */
    byte[] getHash();

    /**
     * Returns the hash of the given output length (for extendable-output functions).
     */
    byte[] getHash(int outputLength) throws DigestException;
}

package iaik.cms;

import java.io.InputStream;

/**
 * Runs a stream through a cipher: the returned stream gives the encrypted (or decrypted) bytes
 * of the given one while it is read.
 */
public interface InputStreamCipherEngine {

    /**
     * Returns a stream that ciphers the given one, reading it in blocks of blockSize bytes.
     */
    InputStream cipher(InputStream in, int blockSize);
}

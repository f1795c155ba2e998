package iaik.cms;

import iaik.asn1.DerInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An InputStream that records every byte read through it, so that the raw encoding of elements
 * parsed from it can be taken afterwards (by position).
 */
class RecordingInputStream extends InputStream {

    private final InputStream in_;
    private final ByteArrayOutputStream recorded_;
    /** The DerInputStream that reads through this stream, if attached. */
    DerInputStream derIn;

    RecordingInputStream(InputStream in, int initialCapacity) {
        in_ = in;
        recorded_ = new ByteArrayOutputStream(initialCapacity);
    }

    RecordingInputStream(DerInputStream in) {
        this(in, 256);
    }

    /**
     * Attaches the DerInputStream that reads through this stream; direct element reads from this
     * stream go through it.
     */
    void setDerInputStream(DerInputStream derIn) {
        this.derIn = derIn;
    }

    /**
     * Returns the current position: the number of bytes read so far.
     */
    int getPosition() {
        return recorded_.size();
    }

    /**
     * Returns the bytes read from the given position up to now.
     */
    byte[] getBytesFrom(int from) {
        byte[] all = recorded_.toByteArray();
        return Arrays.copyOfRange(all, from, all.length);
    }

    /**
     * Returns all bytes read so far.
     */
    byte[] getBytes() {
        return recorded_.toByteArray();
    }

    public int read() throws IOException {
        int b = in_.read();
        if (b != -1) {
            recorded_.write(b);
        }
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int n = in_.read(buf, off, len);
        if (n > 0) {
            recorded_.write(buf, off, n);
        }
        return n;
    }
}

// Stand-in for the outside package iaik.asn1: streaming reader for BER/DER encoded data.
package iaik.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Reads ASN.1 elements one after another. readSequence()/readContextSpecific()/readOctetString()
 * return a stream over the content of the element just opened; when this stream is read again,
 * the rest of that element (including its end-of-contents octets) is skipped first.
 * As an InputStream it yields the raw encoding bytes.
 */
public class DerInputStream extends InputStream {

    private final InputStream in;          // source of a top level stream
    private final DerInputStream parent;   // source of a content stream
    private long remaining;                // bytes left in a definite content; -1 if unbounded
    private final boolean indefinite;      // content ends with end-of-contents octets
    private final boolean markMode;        // top level source supports mark: peek without consuming
    private boolean done;
    private InputStream child;             // open content stream of the current element
    private final int[] buf = new int[2];  // peeked bytes
    private int bufLen;
    private int relabel = -1;              // replaces the next identifier octet (implicit tag)

    public DerInputStream(InputStream in) {
        this.in = in;
        this.parent = null;
        this.remaining = -1;
        this.indefinite = false;
        this.markMode = in.markSupported();
    }

    private DerInputStream(DerInputStream parent, long length) {
        this.in = null;
        this.parent = parent;
        this.remaining = length;
        this.indefinite = length < 0;
        this.markMode = false;
    }

    // ---- byte level

    private int pull() throws IOException {
        if (remaining == 0 || done) {
            return -1;
        }
        int b = parent != null ? parent.next() : in.read();
        if (b >= 0 && remaining > 0) {
            remaining--;
        }
        return b;
    }

    /** Next raw byte, not finishing an open content stream. */
    int next() throws IOException {
        int b;
        if (bufLen > 0) {
            b = buf[0];
            buf[0] = buf[1];
            bufLen--;
        } else {
            b = pull();
        }
        if (b >= 0 && relabel >= 0) {
            b = relabel;
            relabel = -1;
        }
        return b;
    }

    int nextBlock(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (bufLen > 0 || relabel >= 0 || len == 1) {
            int c = next();
            if (c < 0) {
                return -1;
            }
            b[off] = (byte) c;
            return 1;
        }
        if (remaining == 0 || done) {
            return -1;
        }
        int max = remaining > 0 ? (int) Math.min(len, remaining) : len;
        int n = parent != null ? parent.nextBlock(b, off, max) : in.read(b, off, max);
        if (n > 0 && remaining > 0) {
            remaining -= n;
        }
        return n;
    }

    private int peek(int index) throws IOException {
        finishChild();
        int b = -1;
        if (markMode) {
            in.mark(index + 1);
            for (int i = 0; i <= index; i++) {
                b = in.read();
                if (b < 0) {
                    break;
                }
            }
            in.reset();
        } else {
            while (bufLen <= index) {
                int c = pull();
                if (c < 0) {
                    break;
                }
                buf[bufLen++] = c;
            }
            b = bufLen > index ? buf[index] : -1;
        }
        return index == 0 && b >= 0 && relabel >= 0 ? relabel : b;
    }

    public int read() throws IOException {
        finishChild();
        return next();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        finishChild();
        return nextBlock(b, off, len);
    }

    // ---- element level

    private void finishChild() throws IOException {
        if (child != null) {
            InputStream c = child;
            child = null;
            if (c instanceof DerInputStream) {
                ((DerInputStream) c).finish();
            } else {
                ((OctetStream) c).finish();
            }
        }
    }

    /** Skips the rest of this content and its end-of-contents octets. */
    private void finish() throws IOException {
        finishChild();
        if (done) {
            return;
        }
        if (!indefinite) {
            bufLen = 0;
            relabel = -1;
            while (pull() >= 0) {
                // skip
            }
        } else {
            while (!atEOC()) {
                skipElement();
            }
            readEOC();
        }
        done = true;
    }

    private boolean atEOC() throws IOException {
        int b = peek(0);
        return b < 0 || (b == 0 && peek(1) == 0);
    }

    private int headerId;
    private int headerTag;

    /** Reads identifier and length octets; returns the length (-1: indefinite). */
    private long readHeader() throws IOException {
        finishChild();
        headerId = next();
        if (headerId < 0) {
            throw new EOFException("Unexpected end of ASN.1 data");
        }
        InputStream raw = new InputStream() {
            public int read() throws IOException {
                return next();
            }
        };
        headerTag = DerCoder.readTagNumber(raw, headerId);
        return DerCoder.readLength(raw);
    }

    private void skipElement() throws IOException {
        long len = readHeader();
        if (len >= 0) {
            for (long i = 0; i < len; i++) {
                if (next() < 0) {
                    throw new EOFException("Unexpected end of ASN.1 data");
                }
            }
        } else {
            while (!atEOC()) {
                skipElement();
            }
            readEOC();
        }
    }

    private DerInputStream openConstructed(int universalTag, String name) throws IOException {
        long len = readHeader();
        if ((headerId & 0x20) == 0 || ((headerId & 0xc0) == 0 && universalTag >= 0 && headerTag != universalTag)) {
            throw new IOException(name + " expected, found tag " + headerId);
        }
        DerInputStream c = new DerInputStream(this, len);
        child = c;
        return c;
    }

    private byte[] readPrimitive(int universalTag, String name) throws IOException {
        long len = readHeader();
        if ((headerId & 0x20) != 0 || len < 0 || ((headerId & 0xc0) == 0 && headerTag != universalTag)) {
            throw new IOException(name + " expected, found tag " + headerId);
        }
        byte[] b = new byte[(int) len];
        for (int off = 0; off < b.length;) {
            int n = nextBlock(b, off, b.length - off);
            if (n < 0) {
                throw new EOFException("Unexpected end of ASN.1 data");
            }
            off += n;
        }
        return b;
    }

    /** Tag number of the next element; -1 at the end of this content or at end-of-contents. */
    public int nextTag() throws IOException {
        return atEOC() ? -1 : peek(0) & 0x1f;
    }

    public boolean nextIsContextSpecific() throws IOException {
        int b = peek(0);
        return b >= 0 && (b & 0xc0) == 0x80;
    }

    /** Opens a SEQUENCE; returns a stream over its content. */
    public DerInputStream readSequence() throws IOException {
        return openConstructed(16, "SEQUENCE");
    }

    /** Opens a SET; returns a stream over its content. */
    public DerInputStream readSet() throws IOException {
        return openConstructed(17, "SET");
    }

    /** Opens an explicitly tagged [n]; returns a stream over its content (the tagged element). */
    public DerInputStream readContextSpecific() throws IOException {
        int b = peek(0);
        if (b < 0 || (b & 0xc0) != 0x80) {
            throw new IOException("Context specific tag expected, found tag " + b);
        }
        return openConstructed(-1, "CON_SPEC");
    }

    /**
     * For an implicitly tagged [n]: returns n and lets the next read see the element as the given
     * universal type (e.g. 16 SEQUENCE, 17 SET, 4 OCTET STRING); nothing is consumed.
     */
    public int readContextSpecific(int universalTag) throws IOException {
        int b = peek(0);
        if (b < 0 || (b & 0xc0) != 0x80) {
            throw new IOException("Context specific tag expected, found tag " + b);
        }
        if ((b & 0x1f) == 0x1f) {
            throw new IOException("High tag numbers not supported");
        }
        relabel = (b & 0x20) | universalTag;
        return b & 0x1f;
    }

    public ObjectID readObjectID() throws IOException {
        try {
            return ObjectID.fromContent(readPrimitive(6, "OBJECT IDENTIFIER"));
        } catch (CodingException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public BigInteger readInteger() throws IOException {
        byte[] c = readPrimitive(2, "INTEGER");
        if (c.length == 0) {
            throw new IOException("Empty INTEGER");
        }
        return new BigInteger(c);
    }

    /**
     * Opens an OCTET STRING (primitive or constructed, definite or indefinite) and returns a stream
     * over its octets.
     */
    public InputStream readOctetString() throws IOException {
        long len = readHeader();
        if ((headerId & 0xc0) == 0 && headerTag != 4) {
            throw new IOException("OCTET STRING expected, found tag " + headerId);
        }
        if ((headerId & 0x20) == 0) {
            if (len < 0) {
                throw new IOException("Indefinite length for a primitive OCTET STRING");
            }
            child = new OctetStream(this, len);
        } else {
            child = new OctetStream(new DerInputStream(this, len));
        }
        return child;
    }

    public byte[] readOctetStringByteArray() throws IOException {
        return readOctetString().readAllBytes();
    }

    /** Reads end-of-contents octets if they come next; nothing at the end of the data. */
    public void readEOC() throws IOException {
        int b = peek(0);
        if (b < 0) {
            return;
        }
        if (b != 0 || peek(1) != 0) {
            throw new IOException("End-of-contents expected");
        }
        next();
        next();
        if (indefinite) {
            done = true;
        }
    }

    /** The octets of an OCTET STRING: one primitive, or the joined segments of a constructed one. */
    private static final class OctetStream extends InputStream {

        private final DerInputStream source;  // primitive: the stream holding the octets
        private long left;
        private final DerInputStream segments; // constructed: stream over the segments
        private InputStream current;
        private boolean ended;

        OctetStream(DerInputStream source, long length) {
            this.source = source;
            this.left = length;
            this.segments = null;
        }

        OctetStream(DerInputStream segments) {
            this.source = null;
            this.segments = segments;
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            int n;
            while ((n = read(one, 0, 1)) == 0) {
                // retry
            }
            return n < 0 ? -1 : one[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (ended) {
                return -1;
            }
            if (len == 0) {
                return 0;
            }
            if (segments == null) {
                if (left == 0) {
                    ended = true;
                    return -1;
                }
                int n = source.nextBlock(b, off, (int) Math.min(len, left));
                if (n < 0) {
                    throw new EOFException("Unexpected end of OCTET STRING");
                }
                left -= n;
                return n;
            }
            while (true) {
                if (current != null) {
                    int n = current.read(b, off, len);
                    if (n >= 0) {
                        return n;
                    }
                    current = null;
                }
                if (segments.nextTag() == -1) {
                    segments.finish();
                    ended = true;
                    return -1;
                }
                current = segments.readOctetString();
            }
        }

        void finish() throws IOException {
            byte[] skip = new byte[4096];
            while (read(skip, 0, skip.length) >= 0) {
                // skip
            }
        }
    }
}

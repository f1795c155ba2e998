package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small DER helpers of the CMS classes.
 */
class Asn1Helper {

    private Asn1Helper() {
    }

    /**
     * Decodes a DER encoding; a malformed one is an unchecked error.
     */
    static ASN1Object fromBytes(byte[] encoded) {
        try {
            return DerCoder.decode(encoded);
        } catch (CodingException ex) {
            throw new CMSRuntimeException("Invalid encoding: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reads the raw encoding of the next ASN.1 element (definite or indefinite length) from the
     * stream, reading nothing after it. An {@link RecordingInputStream} stream is read through its attached
     * DerInputStream, which may hold a tag byte it has already looked at.
     */
    static byte[] readBytes(InputStream in) throws IOException {
        if (in instanceof RecordingInputStream && ((RecordingInputStream) in).derIn != null) {
            in = ((RecordingInputStream) in).derIn;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (copy(in, out) == -1) {
            throw new EOFException("No ASN.1 object to read!");
        }
        return out.toByteArray();
    }

    /**
     * Reads the next element as ASN1Object (see readBytes).
     */
    static ASN1Object read(InputStream in) throws IOException, CodingException {
        return DerCoder.decode(readBytes(in));
    }

    // copies one element; returns its first tag byte, or -1 at end of stream
    private static int copy(InputStream in, ByteArrayOutputStream out) throws IOException {
        int tag = in.read();
        if (tag == -1) {
            return -1;
        }
        out.write(tag);
        if ((tag & 0x1f) == 0x1f) {
            int b;
            do {
                out.write(b = next(in));
            } while ((b & 0x80) != 0);
        }
        int len = next(in);
        out.write(len);
        if (len == 0x80) {
            // indefinite length: elements up to the end-of-contents octets
            int t;
            while ((t = copy(in, out)) != 0) {
                if (t == -1) {
                    throw new EOFException("Missing end-of-contents octets!");
                }
            }
            return tag;
        }
        if (len > 0x80) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++) {
                int b = next(in);
                out.write(b);
                len = (len << 8) | b;
            }
        }
        byte[] content = in.readNBytes(len);
        if (content.length != len) {
            throw new EOFException("Unexpected end of ASN.1 encoding!");
        }
        out.write(content);
        return tag;
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException("Unexpected end of ASN.1 encoding!");
        }
        return b;
    }
}

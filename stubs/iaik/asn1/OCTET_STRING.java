// Stand-in for the outside package iaik.asn1: ASN.1 OCTET STRING, from bytes or streamed from an InputStream.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class OCTET_STRING extends ASN1Object {

    private byte[] value;
    private InputStream stream;
    private int blockSize;

    public OCTET_STRING(byte[] value) {
        asnType = ASN.OCTET_STRING;
        this.value = value;
    }

    /**
     * An octet string whose content is read from <code>in</code> while it is encoded: written as a
     * constructed, indefinite-length octet string of <code>blockSize</code> byte segments.
     */
    public OCTET_STRING(InputStream in, int blockSize) {
        asnType = ASN.OCTET_STRING;
        this.stream = in;
        this.blockSize = blockSize > 0 ? blockSize : 1024;
        this.indefiniteLength = true;
    }

    /** The octets (a stream is read up to its end). */
    public Object getValue() {
        if (stream != null) {
            try {
                value = stream.readAllBytes();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            stream = null;
        }
        return value;
    }

    byte[] encodeContent() {
        return (byte[]) getValue();
    }

    void writeEncoding(OutputStream out, int tagClass, int tag) throws IOException {
        if (stream == null) {
            super.writeEncoding(out, tagClass, tag);
            return;
        }
        InputStream in = stream;
        stream = null;
        ByteArrayOutputStream all = indefiniteLength ? null : new ByteArrayOutputStream();
        OutputStream target = all == null ? out : all;
        if (all == null) {
            DerCoder.writeHeader(out, tagClass | 0x20, tag, -1);
        }
        byte[] block = new byte[blockSize];
        int n;
        while ((n = in.readNBytes(block, 0, blockSize)) > 0) {
            DerCoder.writeHeader(target, ASN.UNIVERSAL, 4, n);
            target.write(block, 0, n);
        }
        if (all == null) {
            out.write(0);
            out.write(0);
        } else {
            DerCoder.writeHeader(out, tagClass | 0x20, tag, all.size());
            all.writeTo(out);
        }
    }
}

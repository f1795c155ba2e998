// Stand-in for the outside package iaik.asn1: DER encoder and BER/DER decoder.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes ASN1Objects (definite lengths unless an object is marked indefinite) and decodes
 * BER/DER (definite and indefinite lengths; constructed strings are joined).
 */
public class DerCoder {

    private DerCoder() {
    }

    public static byte[] encode(ASN1Object obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            obj.writeEncoding(out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }

    /** Writes the encoding to <code>out</code>; streamed OCTET STRINGs are read while written. */
    public static void encodeTo(ASN1Object obj, OutputStream out) throws IOException {
        obj.writeEncoding(out);
        out.flush();
    }

    public static ASN1Object decode(byte[] encoding) throws CodingException {
        try {
            return decode(new ByteArrayInputStream(encoding));
        } catch (IOException ex) {
            throw new CodingException(ex.getMessage());
        }
    }

    /** Reads exactly one object from the stream. */
    public static ASN1Object decode(InputStream in) throws CodingException, IOException {
        ASN1Object obj = read(in);
        if (obj == null) {
            throw new CodingException("Unexpected end-of-contents");
        }
        return obj;
    }

    /** Reads one object; null for an end-of-contents marker. */
    private static ASN1Object read(InputStream in) throws CodingException, IOException {
        int id = in.read();
        if (id < 0) {
            throw new EOFException("Unexpected end of ASN.1 data");
        }
        int tag = readTagNumber(in, id);
        long len = readLength(in);
        int tagClass = id & 0xc0;
        if ((id & 0x20) == 0) {
            if (len < 0) {
                throw new CodingException("Indefinite length for a primitive type");
            }
            byte[] content = readFully(in, len);
            if (id == 0 && len == 0) {
                return null;
            }
            if (tagClass == ASN.UNIVERSAL) {
                return createPrimitive(tag, content);
            }
            return new CON_SPEC(tag, content);
        }
        List<ASN1Object> contents = new ArrayList<>();
        if (len >= 0) {
            InputStream sub = new ByteArrayInputStream(readFully(in, len));
            while (sub.available() > 0) {
                ASN1Object o = read(sub);
                if (o == null) {
                    throw new CodingException("Unexpected end-of-contents");
                }
                contents.add(o);
            }
        } else {
            ASN1Object o;
            while ((o = read(in)) != null) {
                contents.add(o);
            }
        }
        ASN1Object result = tagClass != ASN.UNIVERSAL ? new CON_SPEC(tag, contents) : construct(tag, contents);
        result.indefiniteLength = len < 0;
        return result;
    }

    /** A universal constructed type from its contents: SEQUENCE, SET, or a string joined from its segments. */
    static ASN1Object construct(int tag, List<ASN1Object> contents) throws CodingException {
        if (tag == 16 || tag == 17) {
            ConstructedType c = tag == 16 ? new SEQUENCE() : new SET();
            c.components.addAll(contents);
            return c;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (ASN1Object o : contents) {
            if (!(o instanceof OCTET_STRING) && !(o instanceof BIT_STRING)) {
                throw new CodingException("Invalid segment in constructed type " + tag);
            }
            byte[] v = (byte[]) o.getValue();
            buf.write(v, 0, v.length);
        }
        return createPrimitive(tag, buf.toByteArray());
    }

    /** Creates a universal primitive from its content octets. */
    static ASN1Object createPrimitive(int tag, byte[] c) throws CodingException {
        switch (tag) {
            case 1:
                return new BOOLEAN(c.length > 0 && c[0] != 0);
            case 2:
                if (c.length == 0) {
                    throw new CodingException("Empty INTEGER");
                }
                return new INTEGER(new BigInteger(c));
            case 3:
                if (c.length == 0) {
                    throw new CodingException("Empty BIT STRING");
                }
                byte[] bits = new byte[c.length - 1];
                System.arraycopy(c, 1, bits, 0, bits.length);
                return new BIT_STRING(bits, c[0]);
            case 4:
                return new OCTET_STRING(c);
            case 5:
                return new NULL();
            case 6:
                return ObjectID.fromContent(c);
            case 12:
                return new UTF8String(new String(c, java.nio.charset.StandardCharsets.UTF_8));
            case 19:
                return new PrintableString(new String(c, java.nio.charset.StandardCharsets.ISO_8859_1));
            case 22:
                return new IA5String(new String(c, java.nio.charset.StandardCharsets.ISO_8859_1));
            case 23:
                return new UTCTime(ASN1Time.parse(ASN.UTCTime, c));
            case 24:
                return new ASN1Time(ASN.GeneralizedTime, ASN1Time.parse(ASN.GeneralizedTime, c));
            case 18: case 20: case 21: case 25: case 26: case 27: case 28: case 30:
                return new ASN1String(new ASN(tag, "STRING " + tag), c);
            default:
                return new Raw(tag, c);
        }
    }

    /** Any other universal primitive, kept as its content octets. */
    static final class Raw extends ASN1Object {

        private final byte[] content;

        Raw(int tag, byte[] content) {
            asnType = new ASN(tag, "UNIVERSAL " + tag);
            this.content = content;
        }

        public Object getValue() {
            return content;
        }

        byte[] encodeContent() {
            return content;
        }
    }

    static int readTagNumber(InputStream in, int id) throws IOException {
        int tag = id & 0x1f;
        if (tag == 0x1f) {
            tag = 0;
            int b;
            do {
                b = in.read();
                if (b < 0) {
                    throw new EOFException("Unexpected end of ASN.1 data");
                }
                tag = (tag << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
        }
        return tag;
    }

    /** Reads a length; -1 for indefinite. */
    static long readLength(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Unexpected end of ASN.1 data");
        }
        if (b == 0x80) {
            return -1;
        }
        if ((b & 0x80) == 0) {
            return b;
        }
        int n = b & 0x7f;
        if (n > 7) {
            throw new IOException("ASN.1 length too large");
        }
        long len = 0;
        for (int i = 0; i < n; i++) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException("Unexpected end of ASN.1 data");
            }
            len = (len << 8) | c;
        }
        return len;
    }

    private static byte[] readFully(InputStream in, long len) throws IOException {
        if (len > Integer.MAX_VALUE - 8) {
            throw new IOException("ASN.1 object too large");
        }
        byte[] b = in.readNBytes((int) len);
        if (b.length < len) {
            throw new EOFException("Unexpected end of ASN.1 data");
        }
        return b;
    }

    /** Writes identifier and length octets; <code>length</code> -1 means indefinite. */
    static void writeHeader(OutputStream out, int idBits, int tag, long length) throws IOException {
        if (tag < 0x1f) {
            out.write(idBits | tag);
        } else {
            out.write(idBits | 0x1f);
            for (int s = (31 - Integer.numberOfLeadingZeros(tag)) / 7 * 7; s >= 0; s -= 7) {
                out.write(((tag >>> s) & 0x7f) | (s > 0 ? 0x80 : 0));
            }
        }
        if (length < 0) {
            out.write(0x80);
        } else if (length < 0x80) {
            out.write((int) length);
        } else {
            int n = (71 - Long.numberOfLeadingZeros(length)) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write((int) (length >>> (8 * i)));
            }
        }
    }
}

// Stand-in for the outside package iaik.asn1: base of all ASN.1 values.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An ASN.1 value. Primitives write their content octets; constructed types override the
 * component methods.
 */
public abstract class ASN1Object {

    protected ASN asnType;
    protected boolean indefiniteLength;

    public ASN getAsnType() {
        return asnType;
    }

    public boolean isA(ASN type) {
        return asnType.equals(type);
    }

    /** The value: BigInteger, byte[], String, Boolean, Date, the inner object of a CON_SPEC ... */
    public abstract Object getValue();

    public void setIndefiniteLength(boolean indefiniteLength) {
        this.indefiniteLength = indefiniteLength;
    }

    public boolean indefiniteLength() {
        return indefiniteLength;
    }

    public ASN1Object getComponentAt(int index) {
        throw new IndexOutOfBoundsException(asnType + " has no components");
    }

    public int countComponents() {
        return 0;
    }

    public void addComponent(ASN1Object component) {
        throw new UnsupportedOperationException(asnType + " is not constructed");
    }

    public void addEncodeListener(EncodeListener listener, int id, int componentIndex) {
        throw new UnsupportedOperationException(asnType + " is not constructed");
    }

    /** Content octets of a primitive value. */
    byte[] encodeContent() {
        throw new UnsupportedOperationException();
    }

    /** Writes the whole encoding with the own tag. */
    void writeEncoding(OutputStream out) throws IOException {
        writeEncoding(out, asnType.getTagClass(), asnType.getTag());
    }

    /** Writes the whole encoding with the given tag class and number (implicit tagging). */
    void writeEncoding(OutputStream out, int tagClass, int tag) throws IOException {
        byte[] content = encodeContent();
        DerCoder.writeHeader(out, tagClass, tag, content.length);
        out.write(content);
    }

    public String toString() {
        return asnType + ": " + getValue();
    }
}

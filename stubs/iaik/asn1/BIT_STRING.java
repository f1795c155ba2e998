// Stand-in for the outside package iaik.asn1: ASN.1 BIT STRING.
package iaik.asn1;

public class BIT_STRING extends ASN1Object {

    private final byte[] value;
    private final int unusedBits;

    public BIT_STRING(byte[] value) {
        this(value, 0);
    }

    public BIT_STRING(byte[] value, int unusedBits) {
        asnType = ASN.BIT_STRING;
        this.value = value;
        this.unusedBits = unusedBits;
    }

    /** The bits as bytes (the unused trailing bits are zero). */
    public Object getValue() {
        return value;
    }

    byte[] encodeContent() {
        byte[] c = new byte[value.length + 1];
        c[0] = (byte) unusedBits;
        System.arraycopy(value, 0, c, 1, value.length);
        return c;
    }
}

// Stand-in for the outside package iaik.asn1: ASN.1 BOOLEAN.
package iaik.asn1;

public class BOOLEAN extends ASN1Object {

    private final boolean value;

    public BOOLEAN(boolean value) {
        asnType = ASN.BOOLEAN;
        this.value = value;
    }

    public Object getValue() {
        return Boolean.valueOf(value);
    }

    byte[] encodeContent() {
        return new byte[] { (byte) (value ? 0xff : 0) };
    }
}

// Stand-in for the outside package iaik.asn1: ASN.1 INTEGER.
package iaik.asn1;

import java.math.BigInteger;

public class INTEGER extends ASN1Object {

    private final BigInteger value;

    public INTEGER(int value) {
        this(BigInteger.valueOf(value));
    }

    public INTEGER(BigInteger value) {
        asnType = ASN.INTEGER;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    byte[] encodeContent() {
        return value.toByteArray();
    }
}

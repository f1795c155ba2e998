// Stand-in for the outside package iaik.asn1: ASN.1 NULL.
package iaik.asn1;

public class NULL extends ASN1Object {

    public NULL() {
        asnType = ASN.NULL;
    }

    public Object getValue() {
        return null;
    }

    byte[] encodeContent() {
        return new byte[0];
    }
}

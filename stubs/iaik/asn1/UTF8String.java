// Stand-in for the outside package iaik.asn1: ASN.1 UTF8String.
package iaik.asn1;

public class UTF8String extends ASN1String {

    public UTF8String(String value) {
        super(ASN.UTF8String, value);
    }
}

// Stand-in for the outside package iaik.asn1: ASN.1 IA5String.
package iaik.asn1;

public class IA5String extends ASN1String {

    public IA5String(String value) {
        super(ASN.IA5String, value);
    }
}

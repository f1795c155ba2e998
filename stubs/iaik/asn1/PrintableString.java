// Stand-in for the outside package iaik.asn1: ASN.1 PrintableString.
package iaik.asn1;

public class PrintableString extends ASN1String {

    public PrintableString(String value) {
        super(ASN.PrintableString, value);
    }
}

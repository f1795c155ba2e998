// Stand-in for the outside package iaik.asn1: an object with an ASN.1 representation.
package iaik.asn1;

public interface ASN1Type {

    void decode(ASN1Object obj) throws CodingException;

    ASN1Object toASN1Object() throws CodingException;
}

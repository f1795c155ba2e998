// Stand-in for the outside package iaik.asn1.structures: base of typed attribute values.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public abstract class AttributeValue {

    public abstract ObjectID getAttributeType();

    public abstract ASN1Object toASN1Object();

    public abstract void decode(ASN1Object obj) throws CodingException;
}

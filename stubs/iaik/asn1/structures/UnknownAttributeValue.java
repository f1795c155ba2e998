// Stand-in for the outside package iaik.asn1.structures: attribute value kept in its ASN.1 form.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class UnknownAttributeValue extends AttributeValue {

    private final ObjectID type;
    private ASN1Object value;

    public UnknownAttributeValue(ObjectID type, ASN1Object value) {
        this.type = type;
        this.value = value;
    }

    public ObjectID getAttributeType() {
        return type;
    }

    public ASN1Object toASN1Object() {
        return value;
    }

    public void decode(ASN1Object obj) {
        value = obj;
    }

    public String toString() {
        return type.getName() + ": " + value;
    }
}

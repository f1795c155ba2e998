// Stand-in for the outside package iaik.asn1.structures: Attribute ::= SEQUENCE { type, SET OF values }.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

public class Attribute implements ASN1Type {

    private ObjectID type;
    private ASN1Object[] values;
    // typed values, if created from them
    private AttributeValue[] attributeValues;

    public Attribute(ObjectID type, ASN1Object[] values) {
        this.type = type;
        this.values = values;
    }

    public Attribute(AttributeValue value) throws CodingException {
        ASN1Object v = value.toASN1Object();
        if (v == null) {
            throw new CodingException("Cannot encode attribute value " + value.getAttributeType().getName());
        }
        type = value.getAttributeType();
        values = new ASN1Object[] { v };
        attributeValues = new AttributeValue[] { value };
    }

    public Attribute(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            type = (ObjectID) obj.getComponentAt(0);
            ASN1Object set = obj.getComponentAt(1);
            values = new ASN1Object[set.countComponents()];
            for (int i = 0; i < values.length; i++) {
                values[i] = set.getComponentAt(i);
            }
            attributeValues = null;
        } catch (RuntimeException ex) {
            throw new CodingException("Invalid Attribute: " + ex);
        }
    }

    public ObjectID getType() {
        return type;
    }

    /** The values in ASN.1 form. */
    public ASN1Object[] getValue() {
        return values;
    }

    /** The values; decoded ones as UnknownAttributeValue. */
    public AttributeValue[] getAttributeValues() {
        // Values from decode or the ObjectID constructor come back here only as
        // UnknownAttributeValue in this stub, whereas IAIK builds the AttributeValue class
        // registered for the attribute type.
        if (attributeValues == null) {
            attributeValues = new AttributeValue[values.length];
            for (int i = 0; i < values.length; i++) {
                attributeValues[i] = new UnknownAttributeValue(type, values[i]);
            }
        }
        return attributeValues;
    }

    /** The first value, or null. */
    public AttributeValue getAttributeValue() {
        AttributeValue[] v = getAttributeValues();
        return v.length > 0 ? v[0] : null;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        SET set = new SET();
        set.setSorted(true);
        for (ASN1Object v : values) {
            set.addComponent(v);
        }
        seq.addComponent(set);
        return seq;
    }

    public String toString() {
        return type.getName() + " (" + values.length + " value(s))";
    }
}

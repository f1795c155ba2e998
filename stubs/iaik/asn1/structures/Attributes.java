// Stand-in for the outside package iaik.asn1.structures: a SET OF Attribute.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;

import java.util.ArrayList;
import java.util.List;

public class Attributes {

    protected List<Attribute> attributes = new ArrayList<>();

    public Attributes() {
    }

    public Attributes(Attribute[] attrs) {
        addAttributes(attrs);
    }

    /** Decodes a SET OF Attribute, replacing the current content. */
    public void decode(ASN1Object obj) throws CodingException {
        attributes.clear();
        for (int i = 0; i < obj.countComponents(); i++) {
            attributes.add(new Attribute(obj.getComponentAt(i)));
        }
    }

    /** Adds the attribute, replacing one of the same type. */
    public void addAttribute(Attribute attr) {
        addAttribute(attr, true);
    }

    /** Adds the attribute; if <code>replace</code>, one of the same type is replaced. */
    public void addAttribute(Attribute attr, boolean replace) {
        if (replace) {
            for (int i = 0; i < attributes.size(); i++) {
                if (attributes.get(i).getType().equals(attr.getType())) {
                    attributes.set(i, attr);
                    return;
                }
            }
        }
        attributes.add(attr);
    }

    public void addAttributes(Attribute[] attrs) {
        for (Attribute a : attrs) {
            addAttribute(a);
        }
    }

    /** The first attribute of the given type, or null. */
    public Attribute getAttribute(ObjectID type) {
        for (Attribute a : attributes) {
            if (a.getType().equals(type)) {
                return a;
            }
        }
        return null;
    }

    public int size() {
        return attributes.size();
    }

    public Attribute[] toArray() {
        return attributes.toArray(new Attribute[0]);
    }

    /** The attributes as SET; if <code>sort</code>, in DER order. */
    public SET toAsn1SET(boolean sort) {
        SET set = new SET();
        set.setSorted(sort);
        for (Attribute a : attributes) {
            set.addComponent(a.toASN1Object());
        }
        return set;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Attribute a : attributes) {
            sb.append(sb.length() > 0 ? "\n" : "").append(a);
        }
        return sb.toString();
    }
}

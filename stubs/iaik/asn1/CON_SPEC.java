// Stand-in for the outside package iaik.asn1: context specific [n] tagging, explicit or implicit.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class CON_SPEC extends ConstructedType {

    private boolean implicitlyTagged;
    // content octets of a decoded primitive [n]
    private byte[] rawContent;

    public CON_SPEC(int tag, ASN1Object value) {
        this(tag, value, false);
    }

    public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
        asnType = new ASN(tag, "CON_SPEC", ASN.CONTEXT_SPECIFIC);
        components.add(value);
        this.implicitlyTagged = implicitlyTagged;
    }

    /** Decoded constructed [n]: taken as explicit until forceImplicitlyTagged. */
    CON_SPEC(int tag, List<ASN1Object> contents) {
        asnType = new ASN(tag, "CON_SPEC", ASN.CONTEXT_SPECIFIC);
        components.addAll(contents);
    }

    /** Decoded primitive [n]: implicitly tagged, seen as OCTET STRING until forceImplicitlyTagged. */
    CON_SPEC(int tag, byte[] rawContent) {
        this(tag, new OCTET_STRING(rawContent), true);
        this.rawContent = rawContent;
    }

    /** With implicit tagging the length form is that of the tagged object. */
    public void setIndefiniteLength(boolean indefiniteLength) {
        super.setIndefiniteLength(indefiniteLength);
        if (implicitlyTagged && !components.isEmpty()) {
            components.get(0).setIndefiniteLength(indefiniteLength);
        }
    }

    /** The tagged object. */
    public Object getValue() {
        return components.isEmpty() ? null : components.get(0);
    }

    /**
     * Re-interprets a decoded [n] as implicitly tagged value of the given universal type, e.g.
     * SET: the contents become the components of that type.
     */
    public void forceImplicitlyTagged(ASN type) throws CodingException {
        ASN1Object value;
        if (rawContent != null) {
            value = DerCoder.createPrimitive(type.getTag(), rawContent);
        } else if (implicitlyTagged) {
            return;
        } else {
            value = DerCoder.construct(type.getTag(), components);
        }
        components.clear();
        components.add(value);
        implicitlyTagged = true;
        rawContent = null;
    }

    void writeEncoding(OutputStream out, int tagClass, int tag) throws IOException {
        if (implicitlyTagged) {
            components.get(0).writeEncoding(out, tagClass, tag);
        } else {
            super.writeEncoding(out, tagClass, tag);
        }
    }
}

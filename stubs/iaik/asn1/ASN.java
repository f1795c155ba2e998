// Stand-in for the outside package iaik.asn1: ASN.1 type tags.
package iaik.asn1;

/**
 * An ASN.1 type: tag class and tag number.
 */
public class ASN {

    public static final int UNIVERSAL = 0x00;
    public static final int CONTEXT_SPECIFIC = 0x80;

    public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
    public static final ASN INTEGER = new ASN(2, "INTEGER");
    public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
    public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
    public static final ASN NULL = new ASN(5, "NULL");
    public static final ASN OBJECT_ID = new ASN(6, "OBJECT IDENTIFIER");
    public static final ASN UTF8String = new ASN(12, "UTF8String");
    public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
    public static final ASN SET = new ASN(17, "SET");
    public static final ASN PrintableString = new ASN(19, "PrintableString");
    public static final ASN IA5String = new ASN(22, "IA5String");
    public static final ASN UTCTime = new ASN(23, "UTCTime");
    public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
    /** Any context specific type; isA(CON_SPEC) holds for every tag number. */
    public static final ASN CON_SPEC = new ASN(0, "CONTEXT SPECIFIC", CONTEXT_SPECIFIC);

    private final int tag;
    private final String name;
    private final int tagClass;

    public ASN(int tag, String name) {
        this(tag, name, UNIVERSAL);
    }

    public ASN(int tag, String name, int tagClass) {
        this.tag = tag;
        this.name = name;
        this.tagClass = tagClass;
    }

    public int getTag() {
        return tag;
    }

    public int getTagClass() {
        return tagClass;
    }

    /** Same class and (for universal types) same tag; all context specific types are equal. */
    public boolean equals(Object obj) {
        if (!(obj instanceof ASN)) {
            return false;
        }
        ASN other = (ASN) obj;
        return tagClass == other.tagClass && (tagClass == CONTEXT_SPECIFIC || tag == other.tag);
    }

    public int hashCode() {
        return tagClass == CONTEXT_SPECIFIC ? tagClass : tagClass + tag;
    }

    public String toString() {
        return tagClass == CONTEXT_SPECIFIC ? "CONTEXT SPECIFIC [" + tag + "]" : name;
    }

    /**
     * Creates a SET OF the given objects (ASN1Objects or ASN1Types, e.g. Attributes) in their order.
     */
    public static ASN1Object createSetOf(Object[] objects) throws CodingException {
        return createSetOf(objects, false);
    }

    /**
     * Creates a SET OF the given objects; if <code>sort</code> is true, the components are
     * sorted by their encodings on output (DER).
     */
    public static ASN1Object createSetOf(Object[] objects, boolean sort) throws CodingException {
        SET set = new SET();
        set.setSorted(sort);
        for (int i = 0; i < objects.length; i++) {
            Object o = objects[i];
            if (o instanceof ASN1Object) {
                set.addComponent((ASN1Object) o);
            } else if (o instanceof ASN1Type) {
                set.addComponent(((ASN1Type) o).toASN1Object());
            } else {
                throw new CodingException("Cannot encode " + (o == null ? "null" : o.getClass().getName()));
            }
        }
        return set;
    }
}

// Stand-in for the outside package iaik.asn1: ASN.1 OBJECT IDENTIFIER with the named OIDs used.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectID extends ASN1Object {

    // dotted OID -> name, filled by the named constructor
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    /**
     * Only these seven OIDs get a name here. For any other OID, getName and toString fall back to
     * the dotted string, whereas the library itself registers names for many more identifiers.
     */
    public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "Data");
    public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "SignedData");
    public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "EnvelopedData");
    public static final ObjectID cms_authEnvelopedData = new ObjectID("1.2.840.113549.1.9.16.1.23", "AuthEnvelopedData");
    public static final ObjectID receipt = new ObjectID("1.2.840.113549.1.9.16.1.1", "Receipt");
    public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "SigningCertificate");
    public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName");

    private final String id;
    private final String name;

    public ObjectID(String id) {
        this(id, null);
    }

    public ObjectID(String id, String name) {
        asnType = ASN.OBJECT_ID;
        if (!id.matches("[0-2](\\.\\d+)+")) {
            throw new IllegalArgumentException("Invalid object identifier: " + id);
        }
        this.id = id;
        if (name != null) {
            NAMES.putIfAbsent(id, name);
        }
        this.name = name != null ? name : NAMES.get(id);
    }

    /** The dotted string. */
    public String getID() {
        return id;
    }

    /** The name, or the dotted string if none is known. */
    public String getName() {
        return name != null ? name : id;
    }

    public Object getValue() {
        return id;
    }

    public boolean equals(Object obj) {
        return obj instanceof ObjectID && id.equals(((ObjectID) obj).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return name != null ? name + " (" + id + ")" : id;
    }

    byte[] encodeContent() {
        String[] arcs = id.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeArc(out, new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1])));
        for (int i = 2; i < arcs.length; i++) {
            writeArc(out, new BigInteger(arcs[i]));
        }
        return out.toByteArray();
    }

    private static void writeArc(ByteArrayOutputStream out, BigInteger arc) {
        int groups = Math.max(1, (arc.bitLength() + 6) / 7);
        for (int g = groups - 1; g >= 0; g--) {
            int b = arc.shiftRight(7 * g).intValue() & 0x7f;
            out.write(g > 0 ? b | 0x80 : b);
        }
    }

    static ObjectID fromContent(byte[] content) throws CodingException {
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (int i = 0; i < content.length; i++) {
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(content[i] & 0x7f));
            if ((content[i] & 0x80) == 0) {
                if (first) {
                    int top = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                    sb.append(top).append('.').append(arc.subtract(BigInteger.valueOf(40L * top)));
                    first = false;
                } else {
                    sb.append('.').append(arc);
                }
                arc = BigInteger.ZERO;
            } else if (i == content.length - 1) {
                throw new CodingException("Invalid OBJECT IDENTIFIER encoding");
            }
        }
        if (first) {
            throw new CodingException("Empty OBJECT IDENTIFIER");
        }
        return new ObjectID(sb.toString());
    }
}

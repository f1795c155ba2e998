// Stand-in for the outside package iaik.x509.extensions: the SubjectKeyIdentifier extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class SubjectKeyIdentifier {

    public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

    private final byte[] keyIdentifier;

    public SubjectKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    /** The key identifier. */
    public byte[] get() {
        return keyIdentifier;
    }
}

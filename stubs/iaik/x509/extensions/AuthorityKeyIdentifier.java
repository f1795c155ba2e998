// Stand-in for the outside package iaik.x509.extensions: the AuthorityKeyIdentifier extension (key identifier only).
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class AuthorityKeyIdentifier {

    public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

    private final byte[] keyIdentifier;

    /** keyIdentifier may be null if the extension names only issuer and serial number. */
    public AuthorityKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public byte[] getKeyIdentifier() {
        return keyIdentifier;
    }
}

// Stand-in for the outside package iaik.asn1.structures: X.500 distinguished name over the DER codec.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/** Name ::= SEQUENCE OF RelativeDistinguishedName (SET OF SEQUENCE { type, value }). */
public class Name implements Principal {

    private final ASN1Object name;
    private final byte[] encoding;

    public Name(ASN1Object name) {
        this.name = name;
        this.encoding = DerCoder.encode(name);
    }

    /** From the DER encoding; IllegalArgumentException if it is not valid. */
    public Name(byte[] encoding) {
        try {
            this.name = DerCoder.decode(encoding);
        } catch (CodingException ex) {
            throw new IllegalArgumentException("Invalid name encoding: " + ex.getMessage());
        }
        this.encoding = encoding.clone();
    }

    public ASN1Object toASN1Object() {
        return name;
    }

    /** The value of the first attribute of the given type (e.g. commonName), or null. */
    public String getRDN(ObjectID type) {
        for (int i = 0; i < name.countComponents(); i++) {
            ASN1Object rdn = name.getComponentAt(i);
            for (int j = 0; j < rdn.countComponents(); j++) {
                ASN1Object ava = rdn.getComponentAt(j);
                if (type.equals(ava.getComponentAt(0))) {
                    return String.valueOf(ava.getComponentAt(1).getValue());
                }
            }
        }
        return null;
    }

    public String getRFC2253String() throws RFC2253NameParserException {
        return new X500Principal(encoding).getName(X500Principal.RFC2253);
    }

    public String getName() {
        return new X500Principal(encoding).getName(X500Principal.RFC2253);
    }

    /** Equal if the DER encodings are equal. */
    public boolean equals(Object obj) {
        return obj instanceof Name && Arrays.equals(encoding, ((Name) obj).encoding);
    }

    public int hashCode() {
        return Arrays.hashCode(encoding);
    }

    public String toString() {
        return getName();
    }
}

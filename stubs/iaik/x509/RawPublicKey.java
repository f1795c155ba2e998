// Stand-in for the outside package iaik.x509: a public key of an algorithm the stand-ins do not type; keeps its encoding and name.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.security.InvalidKeyException;

public class RawPublicKey extends PublicKeyInfo {

    private byte[] keyBits;

    /** From the DER SubjectPublicKeyInfo. */
    public RawPublicKey(byte[] encoded) throws InvalidKeyException {
        super(parse(encoded));
    }

    private static ASN1Object parse(byte[] encoded) throws InvalidKeyException {
        try {
            return DerCoder.decode(encoded);
        } catch (Exception ex) {
            throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + ex);
        }
    }

    public void decode(byte[] keyBits) {
        this.keyBits = keyBits.clone();
    }

    public byte[] encode() {
        return keyBits.clone();
    }

    /** "X25519", "X448", or else the name (or dotted form) of the algorithm OID. */
    public String getAlgorithm() {
        ObjectID oid = public_key_algorithm.getAlgorithm();
        switch (oid.getID()) {
            case "1.3.101.110": return "X25519";
            case "1.3.101.111": return "X448";
            default: return oid.getName() != null ? oid.getName() : oid.getID();
        }
    }
}

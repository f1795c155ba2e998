// Stand-in for the outside package iaik.security.ec.common: X25519/X448 (or Ed25519/Ed448) public key over the JDK's key.
package iaik.security.ec.common;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.X509EncodedKeySpec;

public class EdPublicKey extends AbstractECPublicKey {

    EdPublicKey(PublicKey key) {
        super(key, EdParameterSpec.of(key));
    }

    /** From the DER SubjectPublicKeyInfo. */
    public EdPublicKey(byte[] encoded) throws InvalidKeyException {
        this((PublicKey) ECKeyFactory.generate("XDH", new X509EncodedKeySpec(encoded)));
    }

    /** The curve name, such as "X25519". */
    @Override
    public String getAlgorithm() {
        return ((EdParameterSpec) params).getName();
    }

    /** Montgomery points are given by their u-coordinate alone (v = 0). */
    @Override
    public ECPoint getW() {
        return new ECPoint(((XECPublicKey) key).getU(), BigInteger.ZERO);
    }

    /** True if u is a field element. */
    public boolean isValid() {
        return ((XECPublicKey) key).getU().compareTo(params.getCurve().p()) < 0;
    }
}

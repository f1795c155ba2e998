// Stand-in for the outside package iaik.security.ec.common: EC public key over the JDK's SunEC key.
package iaik.security.ec.common;

import java.security.InvalidKeyException;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

public class ECPublicKey extends AbstractECPublicKey {

    ECPublicKey(java.security.interfaces.ECPublicKey key) {
        super(key, ECParameterSpec.of(key.getParams()));
    }

    public ECPublicKey(ECParameterSpec params, ECPoint w) throws InvalidKeyException {
        super(generate(new ECPublicKeySpec(w, params)), params);
    }

    /** From the DER SubjectPublicKeyInfo. */
    public ECPublicKey(byte[] encoded) throws InvalidKeyException {
        this(generate(new X509EncodedKeySpec(encoded)));
    }

    private static java.security.interfaces.ECPublicKey generate(KeySpec spec) throws InvalidKeyException {
        return (java.security.interfaces.ECPublicKey) ECKeyFactory.generate("EC", spec);
    }

    @Override
    public ECPoint getW() {
        return ((java.security.interfaces.ECPublicKey) key).getW();
    }

    /** True if the point lies on the curve. */
    public boolean isValid() {
        return params.getCurve().contains(getW());
    }
}

// Stand-in for the outside package iaik.security.ecc.ecdsa: EC public key over the JDK's SunEC key.
package iaik.security.ecc.ecdsa;

import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Wraps a JDK EC public key, built by ECKeyFactory from X.509 bytes or from a point and
 * parameters; that constructor casts the parameters to ECDSAParameter and rethrows key errors as
 * ECCException.
 */
public class ECPublicKey implements PublicKey {

    private final java.security.interfaces.ECPublicKey key;

    private final ECDSAParameter params;

    ECPublicKey(java.security.interfaces.ECPublicKey key) {
        this.key = key;
        this.params = new ECDSAParameter(key.getParams());
    }

    public ECPublicKey(ECDSAParams params, ECPoint w) throws ECCException {
        try {
            this.key = generate(new ECPublicKeySpec(w.getPoint(), ((ECDSAParameter) params).spec));
        } catch (InvalidKeyException e) {
            throw new ECCException(e.getMessage());
        }
        this.params = (ECDSAParameter) params;
    }

    /** From the DER SubjectPublicKeyInfo. */
    public ECPublicKey(byte[] encoded) throws InvalidKeyException {
        this(generate(new X509EncodedKeySpec(encoded)));
    }

    private static java.security.interfaces.ECPublicKey generate(KeySpec spec) throws InvalidKeyException {
        return (java.security.interfaces.ECPublicKey) ECKeyFactory.generate("EC", spec);
    }

    public ECDSAParams getParameter() {
        return params;
    }

    public ECPoint getW() {
        return new ECPoint(key.getW(), params.spec.getCurve());
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}

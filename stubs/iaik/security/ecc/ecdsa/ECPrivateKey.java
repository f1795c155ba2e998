// Stand-in for the outside package iaik.security.ecc.ecdsa: EC private key over the JDK's SunEC key.
package iaik.security.ecc.ecdsa;

import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ecc.interfaces.ECDSAParams;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Wraps a JDK EC private key, given directly or decoded from PKCS#8 by ECKeyFactory, and
 * getEncoded hands back the JDK key's encoding.
 */
public class ECPrivateKey implements PrivateKey {

    private final java.security.interfaces.ECPrivateKey key;

    private final ECDSAParameter params;

    ECPrivateKey(java.security.interfaces.ECPrivateKey key) {
        this.key = key;
        this.params = new ECDSAParameter(key.getParams());
    }

    /** From the DER PKCS#8 PrivateKeyInfo. */
    public ECPrivateKey(byte[] encoded) throws InvalidKeyException {
        this((java.security.interfaces.ECPrivateKey) ECKeyFactory.generate("EC", new PKCS8EncodedKeySpec(encoded)));
    }

    public ECDSAParams getParameter() {
        return params;
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}

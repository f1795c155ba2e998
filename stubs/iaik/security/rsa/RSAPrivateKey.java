// Stand-in for the outside package iaik.security.rsa: RSA private key over the JDK's key.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {

    /** The JDK key all calls hand on to. */
    protected final java.security.interfaces.RSAPrivateKey key;

    public RSAPrivateKey(java.security.interfaces.RSAPrivateKey key) {
        this.key = key;
    }

    /** Wraps the JDK key, as RSAPssPrivateKey if it is an RSASSA-PSS key. */
    public static RSAPrivateKey create(java.security.interfaces.RSAPrivateKey key) {
        return "RSASSA-PSS".equalsIgnoreCase(key.getAlgorithm()) ? new RSAPssPrivateKey(key) : new RSAPrivateKey(key);
    }

    public BigInteger getModulus() {
        return key.getModulus();
    }

    public BigInteger getPrivateExponent() {
        return key.getPrivateExponent();
    }

    public AlgorithmParameterSpec getParams() {
        return key.getParams();
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }
}

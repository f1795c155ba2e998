// Stand-in for the outside package iaik.security.rsa: RSASSA-PSS private key over the JDK's key.
package iaik.security.rsa;

import java.security.spec.AlgorithmParameterSpec;

public class RSAPssPrivateKey extends RSAPrivateKey {

    public RSAPssPrivateKey(java.security.interfaces.RSAPrivateKey key) {
        super(key);
    }

    /** The key's PSS parameters as RSAPssParameterSpec, or null if the key has none. */
    public AlgorithmParameterSpec getParams() {
        return RSAPublicKey.toPssSpec(key.getParams());
    }
}

// Stand-in for the outside package iaik.security.rsa: RSASSA-PSS public key over the JDK's key.
package iaik.security.rsa;

import java.security.spec.AlgorithmParameterSpec;

public class RSAPssPublicKey extends RSAPublicKey {

    public RSAPssPublicKey(java.security.interfaces.RSAPublicKey key) {
        super(key);
    }

    /** The key's PSS parameters as RSAPssParameterSpec, or null if the key has none. */
    public AlgorithmParameterSpec getParams() {
        return toPssSpec(key.getParams());
    }
}

// Stand-in for the outside package iaik.security.ec.common: X25519/X448 (or Ed25519/Ed448) private key over the JDK's key.
package iaik.security.ec.common;

import java.security.PrivateKey;

public class EdPrivateKey extends AbstractECPrivateKey {

    EdPrivateKey(PrivateKey key) {
        super(key, EdParameterSpec.of(key));
    }

    /** The curve name, such as "X25519". */
    @Override
    public String getAlgorithm() {
        return ((EdParameterSpec) params).getName();
    }
}

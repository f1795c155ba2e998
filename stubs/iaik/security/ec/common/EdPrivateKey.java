// Stand-in for the outside package iaik.security.ec.common: X25519/X448 private key over the JDK's XDH key.
package iaik.security.ec.common;

import java.security.interfaces.XECPrivateKey;

public class EdPrivateKey extends AbstractECPrivateKey {

    EdPrivateKey(XECPrivateKey key) {
        super(key, EdParameterSpec.of(key.getParams()));
    }

    /** The curve name, "X25519" or "X448". */
    @Override
    public String getAlgorithm() {
        return ((EdParameterSpec) params).getName();
    }
}

// Stand-in for the outside package iaik.security.ec.common: private key base class wrapping a JDK key.
package iaik.security.ec.common;

import java.security.PrivateKey;

public abstract class AbstractECPrivateKey extends AbstractECKey implements PrivateKey {

    AbstractECPrivateKey(PrivateKey key, ECParameterSpec params) {
        super(key, params);
    }
}

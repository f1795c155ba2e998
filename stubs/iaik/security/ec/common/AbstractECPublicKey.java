// Stand-in for the outside package iaik.security.ec.common: public key base class wrapping a JDK key.
package iaik.security.ec.common;

import java.security.PublicKey;

public abstract class AbstractECPublicKey extends AbstractECKey implements java.security.interfaces.ECPublicKey {

    AbstractECPublicKey(PublicKey key, ECParameterSpec params) {
        super(key, params);
    }
}

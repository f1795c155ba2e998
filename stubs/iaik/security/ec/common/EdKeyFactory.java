// Stand-in for the outside package iaik.security.ec.common: turns X25519/X448 keys into this package's keys.
package iaik.security.ec.common;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;

public final class EdKeyFactory {

    private EdKeyFactory() {
    }

    /** Any X25519/X448 public or private key as an EdPublicKey or EdPrivateKey. */
    public static ECKey translateKey(Key key) throws InvalidKeyException {
        if (key instanceof EdPublicKey || key instanceof EdPrivateKey) {
            return (ECKey) key;
        }
        if (key instanceof ECKey) {
            throw new InvalidKeyException("Not an XDH key: " + key.getAlgorithm());
        }
        Key jdkKey = ECKeyFactory.jdkKeyFactory("XDH").translateKey(key);
        if (jdkKey instanceof PublicKey) {
            return new EdPublicKey((XECPublicKey) jdkKey);
        }
        return new EdPrivateKey((XECPrivateKey) jdkKey);
    }
}

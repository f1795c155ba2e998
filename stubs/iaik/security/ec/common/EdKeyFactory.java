// Stand-in for the outside package iaik.security.ec.common: turns X25519/X448 and Ed25519/Ed448 keys into this package's keys.
package iaik.security.ec.common;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Locale;

public final class EdKeyFactory {

    private EdKeyFactory() {
    }

    /** Any X25519/X448 or Ed25519/Ed448 public or private key as an EdPublicKey or EdPrivateKey. */
    public static ECKey translateKey(Key key) throws InvalidKeyException {
        if (key instanceof EdPublicKey || key instanceof EdPrivateKey) {
            return (ECKey) key;
        }
        if (key instanceof ECKey) {
            throw new InvalidKeyException("Not an XDH key: " + key.getAlgorithm());
        }
        boolean ed = key.getAlgorithm().toUpperCase(Locale.US).startsWith("ED");
        Key jdkKey = ECKeyFactory.jdkKeyFactory(ed ? "EdDSA" : "XDH").translateKey(key);
        if (jdkKey instanceof PublicKey) {
            return new EdPublicKey((PublicKey) jdkKey);
        }
        return new EdPrivateKey((PrivateKey) jdkKey);
    }
}

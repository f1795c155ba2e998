// Stand-in for the outside package iaik.security.ec.common: turns EC keys into this package's keys.
package iaik.security.ec.common;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.EdECKey;
import java.security.interfaces.XECKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

public final class ECKeyFactory {

    private ECKeyFactory() {
    }

    /** The JDK provider all EC work is handed to. */
    public static Provider sunEC() {
        Provider provider = Security.getProvider("SunEC");
        if (provider == null) {
            throw new ProviderException("SunEC provider not available!");
        }
        return provider;
    }

    public static KeyFactory jdkKeyFactory(String algorithm) {
        try {
            return KeyFactory.getInstance(algorithm, sunEC());
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }

    /** A JDK key of the algorithm from a PKCS#8 (private) or other (public) key spec. */
    public static Key generate(String algorithm, KeySpec spec) throws InvalidKeyException {
        try {
            KeyFactory factory = jdkKeyFactory(algorithm);
            return spec instanceof PKCS8EncodedKeySpec ? factory.generatePrivate(spec) : factory.generatePublic(spec);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /** The JDK key behind a key of this package; JDK keys as they are, other EC keys by their encoding. */
    public static Key toJdkKey(Key key) throws InvalidKeyException {
        if (key instanceof AbstractECKey) {
            return ((AbstractECKey) key).key;
        }
        if (key instanceof java.security.interfaces.ECKey || key instanceof XECKey || key instanceof EdECKey) {
            return key;
        }
        return jdkKeyFactory("EC").translateKey(key);
    }

    /** Any EC public or private key as an ECPublicKey or ECPrivateKey of this package. */
    public static ECKey translateKey(Key key) throws InvalidKeyException {
        if (key instanceof ECPublicKey || key instanceof ECPrivateKey) {
            return (ECKey) key;
        }
        if (key instanceof ECKey) {
            throw new InvalidKeyException("Not an EC key: " + key.getAlgorithm());
        }
        Key jdkKey = jdkKeyFactory("EC").translateKey(key);
        if (jdkKey instanceof PublicKey) {
            return new ECPublicKey((java.security.interfaces.ECPublicKey) jdkKey);
        }
        return new ECPrivateKey((java.security.interfaces.ECPrivateKey) jdkKey);
    }
}

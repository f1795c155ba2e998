// Stand-in for the outside package iaik.security.ec.provider: EC/XDH key pairs from SunEC as this library's keys.
package iaik.security.ec.provider;

import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.EdKeyFactory;
import iaik.security.ec.common.EdParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.XECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.NamedParameterSpec;

public final class ECKeyPairGenerator extends KeyPairGeneratorSpi {

    private final KeyPairGenerator generator;

    public ECKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        generator = KeyPairGenerator.getInstance(algorithm, ECKeyFactory.sunEC());
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        generator.initialize(keysize, random);
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (params instanceof EdParameterSpec) {
            params = new NamedParameterSpec(((EdParameterSpec) params).getName());
        }
        generator.initialize(params, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        KeyPair pair = generator.generateKeyPair();
        return new KeyPair((PublicKey) translate(pair.getPublic()), (PrivateKey) translate(pair.getPrivate()));
    }

    private static Key translate(Key key) {
        try {
            return (Key) (key instanceof XECKey ? EdKeyFactory.translateKey(key) : ECKeyFactory.translateKey(key));
        } catch (InvalidKeyException e) {
            throw new ProviderException(e);
        }
    }
}

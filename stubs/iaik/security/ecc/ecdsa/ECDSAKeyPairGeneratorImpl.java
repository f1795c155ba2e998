// Stand-in for the outside package iaik.security.ecc.ecdsa: EC key pairs from SunEC as this library's keys.
package iaik.security.ecc.ecdsa;

import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ecc.interfaces.ECDSAParams;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class ECDSAKeyPairGeneratorImpl extends KeyPairGenerator {

    private final KeyPairGenerator generator;

    public ECDSAKeyPairGeneratorImpl() throws NoSuchAlgorithmException {
        super("ECDSA");
        generator = KeyPairGenerator.getInstance("EC", ECKeyFactory.sunEC());
    }

    public void initialize(ECDSAParams params, SecureRandom random) throws InvalidAlgorithmParameterException {
        initialize((AlgorithmParameterSpec) params, random);
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        generator.initialize(params instanceof ECDSAParameter ? ((ECDSAParameter) params).spec : params, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        KeyPair pair = generator.generateKeyPair();
        return new KeyPair(new ECPublicKey((java.security.interfaces.ECPublicKey) pair.getPublic()),
            new ECPrivateKey((java.security.interfaces.ECPrivateKey) pair.getPrivate()));
    }
}

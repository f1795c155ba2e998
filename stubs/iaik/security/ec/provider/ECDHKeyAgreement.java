// Stand-in for the outside package iaik.security.ec.provider: ECDH/XDH over SunEC; derives the key with the KDF
// of an ECDHParameterSpec, else gives the raw shared secret.
package iaik.security.ec.provider;

import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.KDFParameterSpec;
import iaik.security.ec.ecdh.ECDHParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class ECDHKeyAgreement extends KeyAgreementSpi {

    private final KeyAgreement keyAgreement;

    private KDFParameterSpec kdf;

    public ECDHKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        keyAgreement = KeyAgreement.getInstance(algorithm, ECKeyFactory.sunEC());
    }

    @Override
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        kdf = null;
        keyAgreement.init(ECKeyFactory.toJdkKey(key), random);
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null && !(params instanceof ECDHParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported parameters: " + params.getClass().getName());
        }
        engineInit(key, random);
        kdf = params == null ? null : ((ECDHParameterSpec) params).getKDFParameterSpec();
    }

    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        return keyAgreement.doPhase(ECKeyFactory.toJdkKey(key), lastPhase);
    }

    private byte[] secret() throws NoSuchAlgorithmException {
        byte[] z = keyAgreement.generateSecret();
        if (kdf == null) {
            return z;
        }
        try {
            return kdf.deriveKey(z);
        } finally {
            Arrays.fill(z, (byte) 0);
        }
    }

    @Override
    protected byte[] engineGenerateSecret() {
        try {
            return secret();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
        byte[] secret = engineGenerateSecret();
        if (sharedSecret.length - offset < secret.length) {
            throw new ShortBufferException("Need " + secret.length + " bytes!");
        }
        System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
        return secret.length;
    }

    @Override
    protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
        return new SecretKeySpec(secret(), algorithm);
    }
}

// Stand-in for the outside package iaik.security.ecc.provider: the "IAIK_ECC" provider over the JDK's SunEC.
package iaik.security.ecc.provider;

import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.provider.DelegatingService;
import iaik.security.ec.provider.ECDHKeyAgreement;
import iaik.security.ec.provider.JdkSignature;
import iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl;

import java.security.Provider;

public class ECCProvider extends Provider {

    public ECCProvider() {
        super("IAIK_ECC", "1.0", "ECDSA signatures, raw ECDH and ECDSA key pairs from SunEC");
    }

    /** KeyPairGenerator "ECDSA"; SunEC's ECDSA signatures and ECDH (raw shared secret) under its names and aliases. */
    @Override
    public Service getService(String type, String algorithm) {
        if (type.equals("KeyPairGenerator")) {
            return "ECDSA".equalsIgnoreCase(algorithm)
                ? new DelegatingService(this, type, "ECDSA", ECDSAKeyPairGeneratorImpl::new) : null;
        }
        Service jdk = ECKeyFactory.sunEC().getService(type, algorithm);
        String alg = jdk == null ? "" : jdk.getAlgorithm();
        if (type.equals("Signature") && alg.contains("ECDSA")) {
            return new DelegatingService(this, type, alg, () -> new JdkSignature(alg));
        }
        if (type.equals("KeyAgreement") && alg.equals("ECDH")) {
            return new DelegatingService(this, type, alg, () -> new ECDHKeyAgreement(alg));
        }
        return null;
    }
}

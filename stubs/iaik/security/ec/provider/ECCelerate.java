// Stand-in for the outside package iaik.security.ec.provider: the "IAIK ECCelerate" provider over the JDK's SunEC.
package iaik.security.ec.provider;

import iaik.security.ec.common.ECKeyFactory;

import java.security.Provider;
import java.security.Security;

public final class ECCelerate extends Provider {

    private static final ECCelerate INSTANCE = new ECCelerate();

    private ECCelerate() {
        super("IAIK ECCelerate", "6.2", "ECDSA/EdDSA signatures, ECDH/XDH with KDFs and EC/XDH key pairs from SunEC");
    }

    public static ECCelerate getInstance() {
        return INSTANCE;
    }

    /** Appends the provider to the installed ones. */
    public static void addAsProvider() {
        Security.addProvider(INSTANCE);
    }

    /** The SunEC services of these kinds, under SunEC's names and aliases, wrapped. */
    @Override
    public Service getService(String type, String algorithm) {
        Service jdk = ECKeyFactory.sunEC().getService(type, algorithm);
        String alg = jdk == null ? "" : jdk.getAlgorithm();
        if (type.equals("Signature") && (alg.contains("ECDSA") || alg.startsWith("Ed"))) {
            return new DelegatingService(this, type, alg, () -> new JdkSignature(alg));
        }
        if (type.equals("KeyAgreement") && jdk != null) {
            return new DelegatingService(this, type, alg, () -> new ECDHKeyAgreement(alg));
        }
        if (type.equals("KeyPairGenerator") && (alg.equals("EC") || alg.startsWith("X"))) {
            return new DelegatingService(this, type, alg, () -> new ECKeyPairGenerator(alg));
        }
        return null;
    }
}

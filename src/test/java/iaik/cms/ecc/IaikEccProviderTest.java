package iaik.cms.ecc;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

import iaik.cms.SecurityProvider;

class IaikEccProviderTest extends EcProviderTestBase {

    SecurityProvider newProvider() {
        return new IaikEccProvider();
    }

    KeyPair keyPair(String curve) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDSA", "IAIK_ECC");
        kpg.initialize((AlgorithmParameterSpec) ((IaikEccProvider) p).getEllipticCurveParameterSpec(curve));
        return kpg.generateKeyPair();
    }
}

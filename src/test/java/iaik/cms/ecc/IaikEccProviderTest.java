/*
 * Runs the shared EC provider tests against an IAIK_ECC-backed provider: newProvider supplies the
 * instance, and keyPair makes ECDSA keys on a named curve through it. One extra test checks that a
 * signature name is taken from other registered providers.
 */
package iaik.cms.ecc;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import iaik.cms.SecurityProvider;
import iaik.cms.TestCerts;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IaikEccProviderTest extends EcProviderTestBase {

    SecurityProvider newProvider() {
        return new IaikEccProvider();
    }

    KeyPair keyPair(String curve) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDSA", "IAIK_ECC");
        kpg.initialize((AlgorithmParameterSpec) ((IaikEccProvider) p).getEllipticCurveParameterSpec(curve));
        return kpg.generateKeyPair();
    }

    /** A signature name IAIK_ECC lacks is taken, for an EC key, from the other providers. */
    @Test
    void signatureNameFromOtherProviders() throws Exception {
        // Bouncy Castle is registered here so that a PLAIN-ECDSA implementation exists outside
        // IAIK_ECC, and the assertion expects the returned Signature to come from it.
        Security.addProvider(new BouncyCastleProvider());
        assertEquals("BC", p.getSignature("SHA256withPLAIN-ECDSA", 1, TestCerts.ec("secp256r1").getPrivate())
            .getProvider().getName());
    }
}

/*
 * Runs the shared EC provider tests against ECCelerateProvider. It adds cases that only this
 * provider covers: HKDF, ECKA-EG and X25519/X448 agreement, Ed25519 signing and key length, and a
 * cofactor DH scheme checked against the X9.63 KDF.
 */
package iaik.cms.ecc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import iaik.cms.TestCerts;

class ECCelerateProviderTest extends EcProviderTestBase {

    SecurityProvider newProvider() {
        return new ECCelerateProvider();
    }

    KeyPair keyPair(String curve) throws Exception {
        // X25519 and X448 are key pair algorithms in their own right, while the other curves use
        // EC. This needs p, which setUp assigns before each test.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(curve.startsWith("X") ? curve : "EC", "IAIK ECCelerate");
        kpg.initialize(((ECCelerateProvider) p).getEllipticCurveParameterSpec(curve));
        return kpg.generateKeyPair();
    }

    /** HKDF and ECKA-EG schemes, X25519/X448 recipients (their certificates signed by the EC CA). */
    @ParameterizedTest
    @CsvSource({ "dhSinglePass_stdDH_hkdf_sha256_scheme, secp256r1", "ecka_eg_X963KDF_SHA384, secp384r1",
        "dhSinglePass_stdDH_sha256kdf_scheme, X25519", "dhSinglePass_stdDH_hkdf_sha512_scheme, X448" })
    void authEnvelopedForOtherSchemes(String scheme, String curve) throws Exception {
        envelope(alg(scheme), keyPair(curve));
    }

    @Test
    void ed25519SignerInfoVerified() throws Exception {
        sign(TestCerts.keyPair("Ed25519", null), AlgorithmID.sha512, AlgorithmID.ed25519);
    }

    /** cofactorDH-sha384kdf derives with X9.63-SHA-384 (P-256's cofactor is 1: Z is plain ECDH's). */
    @Test
    void cofactorDhSha384Kdf() throws Exception {
        // Reuses the base KDF check with the SHA-384 and aes192_wrap values of the stdDH SHA-384
        // row. With cofactor 1 on P-256, the shared secret equals the JDK's plain ECDH output.
        x963KdfAsSpecified("dhSinglePass_cofactorDH_sha384kdf_scheme", "SHA-384", "aes192_wrap", 25, 192);
    }

    @Test
    void ed25519KeyLength() throws Exception {
        KeyPair kp = TestCerts.keyPair("Ed25519", null);
        // Both halves of an Ed25519 pair report 255 bits.
        assertEquals(255, p.getKeyLength(kp.getPublic()));
        assertEquals(255, p.getKeyLength(kp.getPrivate()));
    }
}

/*
 * Defines the tests both EC SecurityProvider subclasses must pass: ECDH key agreement for
 * AuthEnvelopedData, ECDSA signing, key lengths, curve mismatch checks and the X9.63 KDF. Each
 * test gets a fresh provider in p from the subclass, along with key pairs made from that
 * provider's own key classes. Static setup records the installed JCA providers and the default
 * SecurityProvider, and makes one P-256 CA that issues every test certificate. Teardown removes
 * any JCA provider added since then and restores the default, which is also reset after each test
 * because envelope changes it.
 */
package iaik.cms.ecc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.AuthEnvelopedDataStream;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.TestCerts;
import iaik.x509.X509Certificate;

/** What both EC providers must do; the subclasses name the provider. */
abstract class EcProviderTestBase {

    /**
     * Names of the JCA providers present before any test ran, used to find the ones the EC
     * providers add.
     */
    private static List<String> installed;
    private static SecurityProvider savedDefault;
    static KeyPair ca;
    static X509Certificate caCert;
    SecurityProvider p;

    abstract SecurityProvider newProvider();

    /** A key pair of the provider's own key classes on the named curve. */
    abstract KeyPair keyPair(String curve) throws Exception;

    @BeforeAll
    static void saveProviders() throws Exception {
        installed = new ArrayList<>();
        for (Provider pr : Security.getProviders()) {
            installed.add(pr.getName());
        }
        savedDefault = SecurityProvider.getSecurityProvider();
        ca = TestCerts.ec("secp256r1");
        caCert = TestCerts.selfSigned("CN=EC CA", ca);
    }

    /** The EC providers install JCA providers (IAIK_ECC at position 1): take them out again. */
    @AfterAll
    static void restoreProviders() {
        for (Provider pr : Security.getProviders()) {
            // Only providers absent at the start are removed, so the ones installed before the
            // tests stay.
            if (!installed.contains(pr.getName())) {
                Security.removeProvider(pr.getName());
            }
        }
        SecurityProvider.setSecurityProvider(savedDefault);
    }

    @BeforeEach
    void setUp() {
        p = newProvider();
    }

    static X509Certificate cert(String subject, PublicKey key) throws Exception {
        return TestCerts.cert(subject, key, caCert, ca.getPrivate());
    }

    AlgorithmID alg(String name) throws Exception {
        try {
            // The name is looked up as a public static field on AlgorithmID first, then on the
            // provider's class, so test rows can name schemes that only the provider defines.
            return (AlgorithmID) AlgorithmID.class.getField(name).get(null);
        } catch (NoSuchFieldException e) {
            return (AlgorithmID) p.getClass().getField(name).get(null);
        }
    }

    @AfterEach
    void restoreDefault() {
        SecurityProvider.setSecurityProvider(savedDefault);
    }

    /**
     * Ephemeral-static agreement for the recipient: write, parse, decrypt by certificate. The objects
     * get no provider: they reach the EC provider as the installed default.
     */
    void envelope(AlgorithmID scheme, KeyPair recipient) throws Exception {
        // The objects built below get no provider, so the default must be p; restoreDefault undoes
        // this after the test.
        SecurityProvider.setSecurityProvider(p);
        X509Certificate cert = cert("CN=EC recipient", recipient.getPublic());
        byte[] data = "EC key agreement recipient".getBytes();
        AuthEnvelopedDataStream enc = new AuthEnvelopedDataStream(new ByteArrayInputStream(data), AlgorithmID.aes128_GCM);
        // Ephemeral-static agreement: only the scheme and the AES-128 key wrap are given, and no
        // originator key.
        KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(scheme, AlgorithmID.aes128_wrap, 0);
        kari.addRecipient(cert, KeyIdentifier.ISSUER_AND_SERIALNUMBER);
        enc.addRecipientInfo(kari);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        enc.writeTo(out);
        AuthEnvelopedDataStream dec = new AuthEnvelopedDataStream(new ByteArrayInputStream(out.toByteArray()));
        // The private key and the recipient's certificate are passed to setupCipher, and the
        // content is then read through the stream it returns.
        dec.setupCipher(recipient.getPrivate(), cert);
        assertArrayEquals(data, dec.getInputStream().readAllBytes());
    }

    @Test
    void authEnvelopedForP256Recipient() throws Exception {
        envelope(AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme, keyPair("secp256r1"));
    }

    @Test
    void ecdsaSignerInfoVerified() throws Exception {
        sign(keyPair("secp384r1"), AlgorithmID.sha384, AlgorithmID.ecdsa_With_SHA384);
    }

    /** Signs through the provider, writes, parses and verifies with the included certificate. */
    void sign(KeyPair kp, AlgorithmID digestAlg, AlgorithmID sigAlg) throws Exception {
        X509Certificate cert = cert("CN=EC signer", kp.getPublic());
        byte[] data = "signed through the EC provider".getBytes();
        SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(data), SignedDataStream.IMPLICIT);
        // Here the provider is set on each object rather than as the default, both for writing and
        // for parsing.
        sds.setSecurityProvider(p);
        sds.setCertificates(new X509Certificate[] { cert });
        SignerInfo si = new SignerInfo(cert, digestAlg, sigAlg, kp.getPrivate());
        si.setSecurityProvider(p);
        sds.addSignerInfo(si);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sds.writeTo(out);
        SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
        parsed.setSecurityProvider(p);
        // The content is read so its digest is computed before verify.
        parsed.getInputStream().readAllBytes();
        assertEquals(cert, parsed.verify(0));
    }

    @ParameterizedTest
    @CsvSource({ "secp256r1, 256", "secp384r1, 384" })
    void keyLengths(String curve, int bits) throws Exception {
        // Both the provider's own key classes and the default JDK ones must report the curve size.
        for (KeyPair kp : new KeyPair[] { keyPair(curve), TestCerts.ec(curve) }) {
            assertEquals(bits, p.getKeyLength(kp.getPublic()));
            assertEquals(bits, p.getKeyLength(kp.getPrivate()));
        }
    }

    @Test
    void keysOnDifferentCurvesRefused() throws Exception {
        KeyPair a = keyPair("secp256r1");
        // Two keys on the same curve pass without an exception.
        p.checkDomainParameters(a.getPrivate(), keyPair("secp256r1").getPublic());
        assertThrows(IllegalArgumentException.class,
            () -> p.checkDomainParameters(a.getPrivate(), keyPair("secp384r1").getPublic()));
        // a static originator key on P-384 for a P-256 recipient
        KeyPair orig = TestCerts.ec("secp384r1");
        // The static originator key is on P-384, so adding a P-256 recipient must fail because the
        // curves differ.
        KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(cert("CN=Originator", orig.getPublic()),
            orig.getPrivate(), KeyIdentifier.ISSUER_AND_SERIALNUMBER, AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme,
            AlgorithmID.aes128_wrap, 0, null);
        kari.setSecurityProvider(p);
        X509Certificate p256 = cert("CN=P-256", TestCerts.ec("secp256r1").getPublic());
        assertThrows(InvalidKeyException.class, () -> kari.addRecipient(p256, KeyIdentifier.ISSUER_AND_SERIALNUMBER));
    }

    /** The X9.63 KDF (SEC 1 / RFC 5753 SharedInfo, ECKA-EG without) computed here from the JDK's Z. */
    @ParameterizedTest
    @CsvSource({ "dhSinglePass_stdDH_sha1kdf_scheme, SHA-1, aes256_wrap, 45, 256",
        "dhSinglePass_stdDH_sha256kdf_scheme, SHA-256, aes128_wrap, 5, 128",
        "dhSinglePass_stdDH_sha384kdf_scheme, SHA-384, aes192_wrap, 25, 192",
        "ecka_eg_X963KDF_SHA256, SHA-256, aes128_wrap, 5, 128" })
    void x963KdfAsSpecified(String scheme, String hash, String wrap, int wrapOid, int bits) throws Exception {
        KeyPair a = TestCerts.ec("secp256r1");
        KeyPair b = TestCerts.ec("secp256r1");
        byte[] ukm = "user keying mat".getBytes();
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", "SunEC");
        ka.init(a.getPrivate());
        ka.doPhase(b.getPublic(), true);
        byte[] z = ka.generateSecret();
        ByteArrayOutputStream si = new ByteArrayOutputStream();
        // ECKA-EG schemes use no SharedInfo; the other schemes hash a DER SharedInfo after Z and
        // the counter.
        if (!scheme.startsWith("ecka")) {
            // With the 15-byte ukm the body is 13 + 4 + 15 + 8 = 40 bytes. That keeps the single
            // length byte written below a valid DER short form, which needs a value under 128, and
            // the same holds for ukm.length + 2 inside. wrapOid and bits come from the test row.
            byte[] body = ByteBuffer.allocate(13 + 4 + ukm.length + 8).put(new byte[] { 0x30, 11, 6, 9, 0x60,
                (byte) 0x86, 0x48, 1, 0x65, 3, 4, 1, (byte) wrapOid, (byte) 0xa0, (byte) (ukm.length + 2), 4,
                (byte) ukm.length }).put(ukm).put(new byte[] { (byte) 0xa2, 6, 4, 4 }).putInt(bits).array();
            si.write(0x30);
            si.write(body.length);
            si.write(body);
        }
        MessageDigest md = MessageDigest.getInstance(hash);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // X9.63 KDF: hash Z, a 4-byte big-endian counter starting at 1, and the SharedInfo, and
        // concatenate the results until there are bits/8 bytes. For SHA-1 and 256 bits, two
        // 20-byte rounds give 40 bytes, cut to 32.
        for (int counter = 1; expected.size() < bits / 8; counter++) {
            md.update(z);
            md.update(ByteBuffer.allocate(4).putInt(counter).array());
            // digest(input) appends the SharedInfo and resets the MessageDigest, so each round
            // starts fresh.
            expected.write(md.digest(si.toByteArray()));
        }
        // The provider derives the KEK from the same key pair and ukm, and its bytes must equal
        // the computed prefix.
        Key kek = p.createSharedKeyEncryptionKey(alg(scheme), a.getPrivate(), b.getPublic(), alg(wrap), bits, ukm, "AES");
        assertArrayEquals(java.util.Arrays.copyOf(expected.toByteArray(), bits / 8), kek.getEncoded());
        assertEquals("AES", kek.getAlgorithm());
    }
}

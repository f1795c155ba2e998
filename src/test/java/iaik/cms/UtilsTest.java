/*
 * Tests Utils helpers: the OAEP AlgorithmID against the JDK's OAEP cipher in both directions,
 * ordering a certificate chain, SHAKE output length from an AlgorithmID parameter, copying
 * streams, and indented printing.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.Test;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

/** Utils. */
public class UtilsTest {

    /** The OAEP ID (SHA-256, MGF1-SHA-256), sent as DER, gives a cipher that interoperates with the JDK's. */
    @Test
    void oaepAlgorithmId() throws Exception {
        KeyPair kp = TestCerts.rsa();
        AlgorithmID sent = Utils.createOaepAlgorithmID(AlgorithmID.sha256);
        // Passing the ID through DER checks that the OAEP parameters survive encoding, not just
        // the in-memory object.
        AlgorithmID received = new AlgorithmID(DerCoder.decode(DerCoder.encode(sent.toASN1Object())));
        byte[] key = new byte[32];
        Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPPadding");
        OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT);
        jdk.init(Cipher.ENCRYPT_MODE, kp.getPublic(), spec);
        byte[] wrapped = jdk.doFinal(key);
        SecurityProvider prov = SecurityProvider.getSecurityProvider();
        // With null parameters the provider's cipher takes its OAEP settings from the AlgorithmID
        // alone; here it decrypts what the JDK wrapped.
        assertArrayEquals(key, prov.getCipher(received, Cipher.DECRYPT_MODE, kp.getPrivate(),
            (java.security.spec.AlgorithmParameterSpec) null).doFinal(wrapped));
        jdk.init(Cipher.DECRYPT_MODE, kp.getPrivate(), spec);
        // The reverse direction: the provider encrypts with the original ID and the JDK decrypts.
        assertArrayEquals(key, jdk.doFinal(prov.getCipher(sent, Cipher.ENCRYPT_MODE, kp.getPublic(),
            (java.security.spec.AlgorithmParameterSpec) null).doFinal(key)));
    }

    /** A shuffled chain (with an unrelated certificate) is ordered; a same-named issuer with another key ends it. */
    @Test
    void buildChain() throws Exception {
        KeyPair rootKp = TestCerts.rsa(), caKp = TestCerts.ec("secp256r1"), userKp = TestCerts.ec("secp256r1");
        X509Certificate root = TestCerts.selfSigned("CN=Root", rootKp);
        X509Certificate ca = TestCerts.cert("CN=Sub CA", caKp.getPublic(), root, rootKp.getPrivate());
        X509Certificate user = TestCerts.cert("CN=User", userKp.getPublic(), ca, caKp.getPrivate());
        X509Certificate unrelated = TestCerts.selfSigned("CN=Other", TestCerts.ec("secp256r1"));
        // The input order is root, unrelated, user, ca. The result runs from the user up to the
        // root and leaves out the unrelated certificate.
        assertArrayEquals(new X509Certificate[] {user, ca, root},
            Utils.buildChain(user, new X509Certificate[] {root, unrelated, user, ca}));
        // Self-signed under the same name as the real sub CA, but with a fresh key.
        X509Certificate fakeCa = TestCerts.selfSigned("CN=Sub CA", TestCerts.ec("secp256r1"));
        // When both the real CA and the same-named fake are offered, the expected chain holds only
        // the user certificate.
        assertArrayEquals(new X509Certificate[] {user},
            Utils.buildChain(user, new X509Certificate[] {root, ca, fakeCa}));
    }

    @Test
    void shakeOutputLength() {
        // Cloned so that setting a parameter does not change the shared constant used below.
        AlgorithmID shake = (AlgorithmID) AlgorithmID.shake256Len.clone();
        shake.setParameter(new INTEGER(512));
        // The parameter is in bits, so 512 / 8 = 64 bytes. With no parameter, or for a digest that
        // is not SHAKE, the result is -1.
        assertEquals(64, Utils.getShakeOutputLen(shake));
        assertEquals(-1, Utils.getShakeOutputLen(AlgorithmID.shake256Len));
        assertEquals(-1, Utils.getShakeOutputLen(AlgorithmID.sha512));
    }

    @Test
    void copyAndPrintIndented() throws Exception {
        byte[] data = new byte[10000];
        new java.util.Random(1).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 7-byte buffer forces about 1429 read and write rounds over the 10000 bytes. The return
        // value is the byte count.
        assertEquals(data.length, Utils.copy(new ByteArrayInputStream(data), out, new byte[7]));
        assertArrayEquals(data, out.toByteArray());
        // With a null output and a null buffer the stream is still read to the end and counted.
        assertEquals(data.length, Utils.copy(new ByteArrayInputStream(data), null, null));
        out.reset();
        Utils.copyStream(new ByteArrayInputStream(data), out, null);
        assertArrayEquals(data, out.toByteArray());

        // The boolean chooses whether the first line is indented too. The two-argument form
        // indents only the lines after the first, by one space.
        assertEquals("  a\n  b", Utils.printIndented("a\nb", true, "  "));
        assertEquals("a\n b", Utils.printIndented("a\nb", false));
    }
}

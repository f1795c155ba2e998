/*
 * Tests S/MIME enveloped and auth-enveloped contents by building a content for an RSA and an EC
 * recipient, writing it into a MIME message, parsing it back and decrypting it with each
 * recipient's key. Keys and self-signed certificates are made once for the class. Because the
 * default SecurityProvider is shared static state, each test installs an EC-capable default and
 * restores the previous one afterwards. sendAndReceive also serves CompressedContentTest as its
 * round-trip helper.
 */
package iaik.smime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.AuthEnvelopedData;
import iaik.cms.SecurityProvider;
import iaik.cms.TestCerts;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.ecc.ECCelerateProvider;
import iaik.x509.X509Certificate;

/** S/MIME enveloped and auth-enveloped contents. */
class EncryptedContentTest {

    static final String BODY = "Hello S/MIME,\r\nsecond line.\r\n";
    static KeyPair rsa, ec;
    static X509Certificate rsaCert, ecCert;
    /**
     * Holds the provider that was the default before each test, so restoreProvider can put it
     * back.
     */
    SecurityProvider saved;

    @BeforeAll
    static void keys() throws Exception {
        rsa = TestCerts.rsa();
        rsaCert = TestCerts.selfSigned("CN=RSA Recipient", rsa);
        ec = TestCerts.ec("secp256r1");
        ecCert = TestCerts.selfSigned("CN=EC Recipient", ec);
    }

    // EC key agreement reaches the S/MIME contents only through the static default provider
    @BeforeEach
    void installEcProvider() {
        saved = SecurityProvider.getSecurityProvider();
        SecurityProvider.setSecurityProvider(new ECCelerateProvider());
    }

    @AfterEach
    void restoreProvider() {
        SecurityProvider.setSecurityProvider(saved);
    }

    /** Puts the content into a message, writes it and parses it again. */
    static MimeMessage sendAndReceive(SMimeContent content) throws Exception {
        MimeMessage msg = new MimeMessage((Session) null);
        msg.setContent(content, content.getContentType());
        // setHeaders runs after setContent and before saveChanges, so the content's own headers
        // are on the message when it is finalised and written.
        content.setHeaders(msg);
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        // The returned message is parsed from the bytes just written, so it holds only what
        // survived serialisation.
        return new MimeMessage(null, new ByteArrayInputStream(out.toByteArray()));
    }

    static <T extends EncryptedContent> T forBoth(T content) throws Exception {
        content.setText(BODY);
        content.addRecipient(rsaCert, AlgorithmID.rsaEncryption);
        // The EC recipient uses single-pass ECDH agreement with a SHA-256 KDF and AES-128 key
        // wrap, so its decryption goes through key agreement rather than RSA key transport.
        content.addRecipient(ecCert, AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme, AlgorithmID.aes128_wrap, 128);
        return content;
    }

    @Test
    void envelopedForRsaAndEcRecipient() throws Exception {
        EncryptedContent content = forBoth(new EncryptedContent());
        content.setEncryptionAlgorithm(AlgorithmID.aes256_CBC, 256);
        MimeMessage received = sendAndReceive(content);

        EncryptedContent rsaSide = (EncryptedContent) received.getContent();
        assertEquals(AlgorithmID.aes256_CBC, rsaSide.getEncryptionAlgorithm());
        // The RSA side finds its recipient by certificate, and the EC side below uses an index
        // looked up from its certificate, so both lookup forms are covered.
        rsaSide.decryptSymmetricKey(rsa.getPrivate(), rsaCert);
        assertEquals(BODY, rsaSide.getContent());

        EncryptedContent ecSide = (EncryptedContent) received.getContent();
        ecSide.decryptSymmetricKey(ec.getPrivate(), ecSide.getRecipientInfoIndex(ecCert));
        assertEquals(BODY, ecSide.getContent());
    }

    @ParameterizedTest
    @ValueSource(strings = { "GCM", "CCM" })
    void authEnvelopedWithAttributes(String mode) throws Exception {
        AuthEncryptedContent content = forBoth(new AuthEncryptedContent());
        // GCM runs with AES-128 and a 128-bit key, and CCM with AES-256 and a 256-bit key, so the
        // two modes also differ in key length.
        content.setEncryptionAlgorithm(mode.equals("GCM") ? AlgorithmID.aes128_GCM : AlgorithmID.aes256_CCM,
            mode.equals("GCM") ? 128 : 256);
        content.setAuthenticatedAttributes(new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)) });
        ObjectID note = new ObjectID("1.2.3.4.5", "note");
        content.setUnauthenticatedAttributes(
            new Attribute[] { new Attribute(note, new ASN1Object[] { new PrintableString("unauth") }) });
        MimeMessage received = sendAndReceive(content);

        AuthEncryptedContent rsaSide = (AuthEncryptedContent) received.getContent();
        rsaSide.decryptSymmetricKey(rsa.getPrivate(), rsaSide.getRecipientInfoIndex(rsaCert));
        assertEquals(BODY, rsaSide.getContent());
        AuthEncryptedContent ecSide = (AuthEncryptedContent) received.getContent();
        ecSide.decryptSymmetricKey(ec.getPrivate(), ecCert);
        assertEquals(BODY, ecSide.getContent());

        // The received body is parsed again as raw AuthEnvelopedData to check that both attribute
        // sets were written into the CMS structure itself.
        AuthEnvelopedData cms = new AuthEnvelopedData(received.getInputStream());
        assertNotNull(cms.getAuthenticatedAttribute(CMSContentType.oid));
        assertNotNull(cms.getUnauthenticatedAttribute(note));
    }

    /** CCM with a content key given by the caller. */
    @Test
    void authEnvelopedCcmWithCallersKey() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // A 192-bit AES key matches aes192_CCM, and it is handed to setEncryptionAlgorithm in
        // place of a key length.
        kg.init(192);
        SecretKey key = kg.generateKey();
        AuthEncryptedContent content = new AuthEncryptedContent();
        content.setText(BODY);
        content.addRecipient(rsaCert, AlgorithmID.rsaEncryption);
        content.setEncryptionAlgorithm(AlgorithmID.aes192_CCM, key);
        AuthEncryptedContent received = (AuthEncryptedContent) sendAndReceive(content).getContent();
        // Index 0 is the only recipient. decryptSymmetricKey returns the recovered content key, so
        // equal encodings show that the caller's key was the one used.
        assertArrayEquals(key.getEncoded(), received.decryptSymmetricKey(rsa.getPrivate(), 0).getEncoded());
        assertEquals(BODY, received.getContent());
    }

    /** The inner headers set on the content are those of the entity that is encrypted. */
    @Test
    void innerContentHeaders() throws Exception {
        EncryptedContent content = new EncryptedContent();
        // set before the content: applied when it is set; set after: written into the inner message
        content.setContentContentHeaders(new Header[] { new Header("Content-Description", "inner part") });
        content.setText(BODY);
        content.setContentContentTransferEncoding("base64");
        content.addRecipient(rsaCert, AlgorithmID.rsaEncryption);
        content.setEncryptionAlgorithm(AlgorithmID.aes128_CBC, 128);

        EncryptedContent received = (EncryptedContent) sendAndReceive(content).getContent();
        received.decryptSymmetricKey(rsa.getPrivate(), 0);
        // After decryption the content input stream is the inner MIME entity, parsed here as a
        // body part to read the headers set on the sending side.
        MimeBodyPart inner = new MimeBodyPart(received.getContentInputStream());
        assertEquals("inner part", inner.getHeader("Content-Description", null));
        assertEquals("base64", inner.getEncoding());
        assertEquals(BODY, inner.getContent());
    }

    @Test
    void decryptWithoutStateOrWithWrongKey() throws Exception {
        EncryptedContent empty = new EncryptedContent();
        // A freshly made content has nothing to decrypt, and both key decryption and cipher setup
        // report that as SMimeException.
        assertThrows(SMimeException.class, () -> empty.decryptSymmetricKey(rsa.getPrivate(), 0));
        assertThrows(SMimeException.class, () -> empty.setupCipher(rsa.getPrivate()));

        EncryptedContent content = forBoth(new EncryptedContent());
        content.setEncryptionAlgorithm(AlgorithmID.aes128_CBC, 128);
        MimeMessage received = sendAndReceive(content);
        EncryptedContent parsed = (EncryptedContent) received.getContent();
        // a wrong key passes on as InvalidKeyException, any other failure becomes an SMimeException
        KeyPair other = TestCerts.rsa();
        assertThrows(InvalidKeyException.class, () -> parsed.decryptSymmetricKey(other.getPrivate(), 0));
        // A fresh EC key paired with the right certificate fails like the wrong RSA key at index
        // 0: the recipient is found but the key does not fit.
        assertThrows(InvalidKeyException.class,
            () -> parsed.decryptSymmetricKey(TestCerts.ec("secp256r1").getPrivate(), ecCert));
        X509Certificate stranger = TestCerts.selfSigned("CN=Stranger", other);
        // The stranger certificate matches no recipient, so this failure is not a key mismatch and
        // comes out as SMimeException.
        assertThrows(SMimeException.class, () -> parsed.decryptSymmetricKey(other.getPrivate(), stranger));
    }
}

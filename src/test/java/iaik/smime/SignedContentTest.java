/*
 * Signs text, and a multipart with a binary part, in both implicit and explicit form, sends the
 * result through a write-and-parse round trip, and verifies the signer and the recovered content.
 * A body with one changed byte is expected to fail verification. The static key, certificate,
 * text, signed and sendAndReceive are also imported by ContentHandlerTest.
 */
package iaik.smime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.cms.TestCerts;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SignedContentTest {

    static final Session SESSION = Session.getInstance(new Properties());
    static final String TEXT = "Hello signed world\nsecond line\n";
    static final KeyPair keys;
    static final X509Certificate cert;

    static {
        // Key and certificate creation throw checked exceptions, which a static initializer must
        // wrap; the error makes the class fail to load.
        try {
            keys = TestCerts.rsa();
            cert = TestCerts.selfSigned("CN=Signer", keys);
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** Puts content into a message, writes it and parses it again. */
    static MimeMessage sendAndReceive(Object content, String type, CryptoContent crypto) throws Exception {
        MimeMessage msg = new MimeMessage(SESSION);
        msg.setContent(content, type);
        crypto.setHeaders(msg);
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
    }

    static SignedContent signed(boolean implicit) {
        SignedContent sc = new SignedContent(implicit);
        sc.setCertificates(new Certificate[] { cert });
        sc.addSigner(keys.getPrivate(), cert);
        return sc;
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void signWriteParseVerify(boolean implicit) throws Exception {
        SignedContent sc = signed(implicit);
        sc.setText(TEXT);
        MimeMessage got = sendAndReceive(sc, sc.getContentType(), sc);
        // Implicit signing gives a pkcs7-mime body and explicit signing gives multipart/signed;
        // only the type before any parameters is compared.
        assertEquals(implicit ? "application/pkcs7-mime" : "multipart/signed", got.getContentType().split(";")[0]);
        SignedContent rs = (SignedContent) got.getContent();
        assertEquals(cert, rs.verify(0));
        // The received text may carry CRLF line ends, so they are turned back to LF before
        // comparing with the original.
        assertEquals(TEXT, ((String) rs.getBodyPart(0).getContent()).replace("\r\n", "\n"));

        // the same body with one letter changed no longer verifies
        byte[] body = got.getInputStream().readAllBytes();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int at = s.indexOf("Hello signed");
        // Only the first byte of the text's first occurrence is replaced, leaving the signature
        // bytes as they were.
        body[at] = 'J';
        SignedContent bad = new SignedContent(new ByteArrayDataSource(body, got.getContentType()));
        assertThrows(SignatureException.class, () -> bad.verify(0));
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void multipartWithBinaryPart(boolean implicit) throws Exception {
        // The bytes mix bare LF, bare CR, CR CR LF and non-ASCII values, so any line-end rewriting
        // of this part would fail the final byte comparison.
        byte[] binary = { 0, '\n', (byte) 0xff, '\r', 'x', '\r', '\r', '\n', 'y', '\n' };
        SMimeMultipart mp = new SMimeMultipart();
        SMimeBodyPart text = new SMimeBodyPart();
        text.setText(TEXT);
        mp.addBodyPart(text);
        SMimeBodyPart bin = new SMimeBodyPart();
        bin.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(binary, "application/octet-stream")));
        bin.setHeader("Content-Transfer-Encoding", "binary");
        mp.addBodyPart(bin);
        SignedContent sc = signed(implicit);
        sc.setContent(mp, mp.getContentType());
        SignedContent rs = (SignedContent) sendAndReceive(sc, sc.getContentType(), sc).getContent();
        assertEquals(cert, rs.verify(0));
        // Part 1 of the signed multipart is the binary part, since it was added second.
        Part received = ((javax.mail.Multipart) rs.getBodyPart(0).getContent()).getBodyPart(1);
        assertArrayEquals(binary, received.getInputStream().readAllBytes());
    }
}

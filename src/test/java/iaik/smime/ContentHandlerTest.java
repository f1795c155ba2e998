/*
 * Checks, for each smime-type, that parsing a received S/MIME entity yields the class that was
 * sent and that writing the parsed object reproduces the received DER. It also checks that,
 * without an smime-type parameter, the CMS content type OID picks the class. make builds one
 * content object per smime-type, reusing the key, certificate, text and round-trip helpers of
 * SignedContentTest, and write serialises any content through a DataHandler. A ContentInfo whose
 * type is plain data is expected to be refused.
 */
package iaik.smime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static iaik.smime.SignedContentTest.*;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignerInfo;
import iaik.smime.ess.ReceiptContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ContentHandlerTest {

    /**
     * Any name other than the four listed falls to the default branch, so "signed-receipt" and any
     * misspelled name both produce a receipt.
     */
    static CryptoContent make(String smimeType) throws Exception {
        switch (smimeType) {
        case "signed-data":
            SignedContent s = signed(true);
            s.setText(TEXT);
            return s;
        case "enveloped-data":
        case "authEnveloped-data":
            // Both auth variants get AuthEncryptedContent with AES-GCM, while plain enveloped data
            // keeps AES-CBC; all use 128-bit keys and one RSA recipient.
            EncryptedContent e = smimeType.startsWith("auth") ? new AuthEncryptedContent() : new EncryptedContent();
            e.setText(TEXT);
            e.addRecipient(cert, AlgorithmID.rsaEncryption);
            e.setEncryptionAlgorithm(smimeType.startsWith("auth") ? AlgorithmID.aes128_GCM : AlgorithmID.aes128_CBC, 128);
            return e;
        case "compressed-data":
            CompressedContent c = new CompressedContent();
            c.setText(TEXT);
            c.setCompressionAlgorithm(AlgorithmID.zlib_compress);
            return c;
        default: // signed-receipt for a received signed message
            SignedContent sent = (SignedContent) make("signed-data");
            // the sender asks for a receipt: ReceiptRequest { signedContentIdentifier, ... }
            SEQUENCE request = new SEQUENCE();
            request.addComponent(new OCTET_STRING("id-1".getBytes()));
            SignerInfo signer = sent.getSignerInfos()[0];
            // The signed attributes are copied into a mutable list so that the request attribute
            // can be appended to those already present before they are set back.
            List<Attribute> attrs = new ArrayList<>(Arrays.asList(signer.getSignedAttributes()));
            attrs.add(new Attribute(new ObjectID("1.2.840.113549.1.9.16.2.1"), new ASN1Object[] { request }));
            signer.setSignedAttributes(attrs.toArray(new Attribute[0]));
            // The receipt is built from the signer info of the message after it has been written
            // and parsed again, not from the in-memory signer.
            SignedContent received = (SignedContent) sendAndReceive(sent, sent.getContentType(), sent).getContent();
            ReceiptContent r = new ReceiptContent(received.getSignerInfos()[0]);
            r.setSigner(keys.getPrivate(), cert, null, null, (Attribute[]) null);
            return r;
        }
    }

    static byte[] write(Object content, String type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataHandler(content, type).writeTo(out);
        return out.toByteArray();
    }

    @ParameterizedTest
    @ValueSource(strings = { "signed-data", "enveloped-data", "authEnveloped-data", "compressed-data", "signed-receipt" })
    void handlerPicksClassBySMimeTypeAndOid(String smimeType) throws Exception {
        CryptoContent content = make(smimeType);
        MimeMessage got = sendAndReceive(content, content.getContentType(), content);
        Object parsed = got.getContent();
        assertEquals(content.getClass(), parsed.getClass());
        // writeTo gives back the received CMS object
        byte[] der = got.getInputStream().readAllBytes();
        assertArrayEquals(der, write(parsed, got.getContentType()));
        // no smime-type: the content type OID decides (a receipt is signed-data then)
        Object byOid = new DataHandler(new ByteArrayDataSource(der, "application/x-pkcs7-mime")).getContent();
        assertEquals(smimeType.endsWith("receipt") ? SignedContent.class : content.getClass(), byOid.getClass());
    }

    @Test
    void unknownContentTypeOidIsRefused() {
        // ContentInfo { id-data, [0] OCTET STRING {} }
        byte[] data = { 0x30, 0x0f, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 7, 1,
            (byte) 0xa0, 0x02, 0x04, 0x00 };
        // The test checks the message text as well as the exception type, so changing the
        // handler's wording breaks this test.
        IOException ex = assertThrows(IOException.class,
            () -> new DataHandler(new ByteArrayDataSource(data, "application/pkcs7-mime")).getContent());
        assertEquals("Unsupported CMS type!", ex.getMessage());
    }
}

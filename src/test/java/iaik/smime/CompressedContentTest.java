/*
 * Builds a repetitive 500-line text and sends it as zlib-compressed S/MIME content through a
 * write-and-parse round trip. It then checks the size of the DER, the encoding of the algorithm
 * identifier and the recovered text.
 */
package iaik.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

/** S/MIME compressed content. */
class CompressedContentTest {

    @Test
    void zlibRoundTrip() throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            body.append("line ").append(i).append(" of a compressible body\r\n");
        }
        CompressedContent content = new CompressedContent();
        content.setText(body.toString());
        content.setCompressionAlgorithm(AlgorithmID.zlib_compress);
        MimeMessage received = EncryptedContentTest.sendAndReceive(content);

        byte[] der = Util.readStream(received.getInputStream());
        // Each line repeats the same phrase, so zlib is expected to shrink the body below a
        // quarter of its character count.
        assertTrue(der.length < body.length() / 4);
        // RFC 3274: the zlib AlgorithmIdentifier has no parameters
        ASN1Object alg = DerCoder.decode(der).getComponentAt(1).getComponentAt(0).getComponentAt(1);
        assertEquals(1, alg.countComponents());

        CompressedContent got = (CompressedContent) received.getContent();
        assertEquals(AlgorithmID.zlib_compress, got.getCompressionAlgorithm());
        assertEquals(body.toString(), got.getContent());
    }
}

package iaik.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CanonicalizeTest {

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String s(ByteArrayOutputStream out) {
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void outputStreamMakesCrlfFromLfCrAndCrlf() throws Exception {
        byte[] in = b("a\nb\rc\r\nd\r\r\n\n\ne");
        String expected = "a\r\nb\r\nc\r\nd\r\n\r\n\r\n\r\ne";
        // every split into two writes (line ends across the cut), then byte by byte
        for (int cut = 0; cut <= in.length; cut++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStream os = new CanonicalizeOutputStream(out);
            os.write(in, 0, cut);
            os.write(in, cut, in.length - cut);
            assertEquals(expected, s(out), "cut at " + cut);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream os = new CanonicalizeOutputStream(out);
        for (byte x : in) {
            os.write(x);
        }
        assertEquals(expected, s(out));
        // a write without line ends between a CR and an LF
        out = new ByteArrayOutputStream();
        os = new CanonicalizeOutputStream(out);
        for (String part : new String[] { "a\r", "b", "\nc" }) {
            os.write(b(part));
        }
        assertEquals("a\r\nb\r\nc", s(out));
    }

    @Test
    void inputStreamKeepsBinaryPartOfMultipart() throws Exception {
        String binary = "\u0000\n\u00ff\rx\r\r\ny\n";
        String mime = "Content-Type: multipart/mixed; boundary=\"XY\"\n\n--XY\nContent-Type: text/plain\n\n"
            + "one\rtwo\n\n--XY\nContent-Type: application/octet-stream\nContent-Transfer-Encoding: binary\n\n"
            + binary + "\r\n--XY\nContent-Type: text/plain\n\nthree\n--XY--";
        String expected = "Content-Type: multipart/mixed; boundary=\"XY\"\r\n\r\n--XY\r\nContent-Type: text/plain\r\n\r\n"
            + "one\r\ntwo\r\n\r\n--XY\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n"
            + binary + "\r\n--XY\r\nContent-Type: text/plain\r\n\r\nthree\r\n--XY--";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SMimeUtil.canonicalize(new ByteArrayInputStream(b(mime))).transferTo(out);
        assertEquals(expected, s(out));
    }
}

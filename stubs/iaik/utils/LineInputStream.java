// Stand-in for the outside package iaik.utils: reads lines and keeps each line's bytes and terminator.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

public class LineInputStream extends FilterInputStream {

    private static final byte[] CR = { '\r' }, LF = { '\n' }, CRLF = { '\r', '\n' };

    private byte[] buffer;
    private byte[] lineDelimiter;

    public LineInputStream(InputStream in) {
        super(new PushbackInputStream(in, 1));
    }

    /**
     * Reads the next line (CR, LF or CRLF terminated) as ISO-8859-1 text without its terminator,
     * or returns null at the end of the stream.
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        lineDelimiter = null;
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                lineDelimiter = LF;
                break;
            }
            if (c == '\r') {
                int next = in.read();
                if (next == '\n') {
                    lineDelimiter = CRLF;
                } else {
                    if (next != -1) {
                        ((PushbackInputStream) in).unread(next);
                    }
                    lineDelimiter = CR;
                }
                break;
            }
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            buffer = null;
            return null;
        }
        buffer = line.toByteArray();
        return new String(buffer, StandardCharsets.ISO_8859_1);
    }

    /** The bytes of the last line read, without terminator. */
    public byte[] getBuffer() {
        return buffer;
    }

    /** The terminator of the last line read, or null if the line ended with the stream. */
    public byte[] getLineDelimiter() {
        return lineDelimiter;
    }
}

// Stand-in for the outside package iaik.utils: input stream that tells its listeners when it ends.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes reads through and, the first time a read returns end of stream, calls every listener.
 */
public class NotifyEOFInputStream extends FilterInputStream {

    private final List<EOFListener> listeners = new ArrayList<>();
    private boolean eof;

    public NotifyEOFInputStream(InputStream in) {
        super(in);
    }

    public void addEOFListener(EOFListener listener) {
        listeners.add(listener);
    }

    public int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            end();
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n < 0) {
            end();
        }
        return n;
    }

    private void end() throws IOException {
        if (!eof) {
            eof = true;
            for (EOFListener l : listeners) {
                l.notifyEOF();
            }
        }
    }
}

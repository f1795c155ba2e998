// Stand-in for the outside package iaik.utils: callback for the end of a NotifyEOFInputStream.
package iaik.utils;

import java.io.IOException;

public interface EOFListener {

    /** Called once when the end of the stream has been reached. */
    void notifyEOF() throws IOException;
}

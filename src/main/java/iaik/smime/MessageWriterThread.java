package iaik.smime;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.internet.MimeMessage;

/**
 * Writes a message into a stream (the write end of a pipe) on its own thread and closes the
 * stream when done. An error is kept for getError.
 */
class MessageWriterThread extends Thread {

    private final MimeMessage message;
    private final OutputStream out;
    private volatile Throwable error;

    MessageWriterThread(MimeMessage message, OutputStream out) {
        this.message = message;
        this.out = out;
        setDaemon(true);
    }

    public void run() {
        try {
            message.writeTo(out);
        } catch (Throwable ex) {
            error = ex;
        } finally {
            try {
                out.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Returns the error that stopped writing, or null.
     */
    Throwable getError() {
        return error;
    }
}

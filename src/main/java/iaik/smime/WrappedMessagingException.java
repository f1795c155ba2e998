package iaik.smime;

import java.io.IOException;

import javax.mail.MessagingException;

/**
 * An IOException wrapping a MessagingException as its cause.
 *
 */
final class WrappedMessagingException extends IOException {
    /**
     * The cause is kept in its own field and returned from getCause instead of being passed to the
     * IOException constructor.
     */
    private final MessagingException cause;

    /**
     * Creates an {@link WrappedMessagingException} with a cause.
     *
     * @param cause
     *            the cause.
     * @param message
     *            the detail message.
     */
    WrappedMessagingException(final MessagingException cause, final String message) {
        super(message);

        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}

package iaik.smime;

/**
 * Unchecked S/MIME error, thrown where no checked exception may be declared.
 */
public class SMimeRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SMimeRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

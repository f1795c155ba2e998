package iaik.smime;

/**
 * Thrown when an S/MIME operation fails.
 */
public class SMimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public SMimeException(String message) {
        super(message);
    }
}

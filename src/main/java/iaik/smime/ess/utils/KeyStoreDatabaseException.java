package iaik.smime.ess.utils;

/**
 * Signals an error in a key database.
 */
public class KeyStoreDatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyStoreDatabaseException(String message) {
        super(message);
    }
}

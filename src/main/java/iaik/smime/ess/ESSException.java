package iaik.smime.ess;

/**
 * Signals an error in processing ESS (RFC 2634) structures.
 */
public class ESSException extends Exception {

    private static final long serialVersionUID = 1L;

    public ESSException(String message) {
        super(message);
    }
}

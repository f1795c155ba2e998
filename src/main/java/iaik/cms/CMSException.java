package iaik.cms;

/**
 * Signals an error while creating, parsing or processing a CMS object.
 */
public class CMSException extends Exception {

    public CMSException(String message) {
        super(message);
    }
}

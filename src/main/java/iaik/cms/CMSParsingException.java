package iaik.cms;

/**
 * Signals that a CMS object cannot be parsed.
 */
public class CMSParsingException extends CMSException {

    public CMSParsingException(String message) {
        super(message);
    }
}

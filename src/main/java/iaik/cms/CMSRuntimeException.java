package iaik.cms;

/**
 * Unchecked CMS error, e.g. a digest that cannot be calculated while the content is streamed.
 */
public class CMSRuntimeException extends RuntimeException {

    public CMSRuntimeException(String message) {
        super(message);
    }

    public CMSRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

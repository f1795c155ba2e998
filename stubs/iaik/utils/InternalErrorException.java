// Stand-in for the outside package iaik.utils: unchecked error for states that should not occur.
package iaik.utils;

public class InternalErrorException extends RuntimeException {

    public InternalErrorException(Throwable cause) {
        super(cause);
    }

    public InternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the outside package iaik.security.ec.errorhandling: a point or key could not be decoded.
package iaik.security.ec.errorhandling;

public class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }
}

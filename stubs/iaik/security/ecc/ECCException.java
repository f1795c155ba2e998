// Stand-in for the outside package iaik.security.ecc: an EC point or key could not be made.
package iaik.security.ecc;

public class ECCException extends Exception {

    public ECCException(String message) {
        super(message);
    }
}

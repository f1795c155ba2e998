// Stand-in for the outside package iaik.asn1: ASN.1 coding error.
package iaik.asn1;

public class CodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CodingException(String message) {
        super(message);
    }
}

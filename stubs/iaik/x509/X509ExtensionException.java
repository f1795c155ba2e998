// Stand-in for the outside package iaik.x509: error with a certificate extension.
package iaik.x509;

public class X509ExtensionException extends Exception {

    public X509ExtensionException(String message) {
        super(message);
    }
}

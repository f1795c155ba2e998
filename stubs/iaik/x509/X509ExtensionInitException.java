// Stand-in for the outside package iaik.x509: a certificate extension cannot be parsed.
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

    public X509ExtensionInitException(String message) {
        super(message);
    }
}

// Stand-in for the outside package iaik.utils: error parsing or building an RFC 2253 name.
package iaik.utils;

public class RFC2253NameParserException extends Exception {

    public RFC2253NameParserException(String message) {
        super(message);
    }
}

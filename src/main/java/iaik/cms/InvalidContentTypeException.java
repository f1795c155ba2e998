package iaik.cms;

/**
 * Thrown when the signed ContentType attribute is missing or does not match the eContentType.
 */
public class InvalidContentTypeException extends CMSSignatureException {

    public InvalidContentTypeException(String message, SignerIdentifier signerIdentifier) {
        super(message, signerIdentifier);
    }
}

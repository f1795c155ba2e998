package iaik.cms;

/**
 * Thrown when the digest of the content does not match the signed MessageDigest attribute.
 */
public class InvalidContentHashException extends CMSSignatureException {

    public InvalidContentHashException(String message, SignerIdentifier signerIdentifier) {
        super(message, signerIdentifier);
    }
}

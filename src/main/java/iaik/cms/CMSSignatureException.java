package iaik.cms;

import java.security.SignatureException;

/**
 * Signals that a CMS signature cannot be calculated or verified. Carries the identifier of the
 * signer concerned, if known.
 */
public class CMSSignatureException extends SignatureException {

    private SignerIdentifier signerIdentifier_;

    public CMSSignatureException(String message) {
        super(message);
    }

    public CMSSignatureException(String message, SignerIdentifier signerIdentifier) {
        super(message);
        signerIdentifier_ = signerIdentifier;
    }

    public CMSSignatureException(Exception cause, SignerIdentifier signerIdentifier) {
        super(cause);
        signerIdentifier_ = signerIdentifier;
    }

    public CMSSignatureException(String message, Exception cause, SignerIdentifier signerIdentifier) {
        super(message, cause);
        signerIdentifier_ = signerIdentifier;
    }

    /**
     * Returns the identifier of the signer whose signature failed, or null.
     */
    public SignerIdentifier getSignerIdentifier() {
        return signerIdentifier_;
    }
}

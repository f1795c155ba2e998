package iaik.cms;

/**
 * Identifies the key of a signer, recipient or originator.
 */
public interface KeyIdentifier {

    int ISSUER_AND_SERIALNUMBER = 0;
    int SUBJECT_KEY_ID = 1;
    int RECIPIENT_KEY_IDENTIFIER = 2;
    int ORIGINATOR_PUBLIC_KEY = 4;

    /**
     * Returns the type of this identifier (one of the constants above).
     */
    int getKeyIdType();
}

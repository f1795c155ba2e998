package iaik.smime;

import iaik.asn1.structures.Attribute;

/**
 * The authenticated-enveloped state: an EncryptionState with authenticated and unauthenticated
 * attributes.
 */
interface AuthEncryptionState extends EncryptionState {

    void setAuthAttributes(Attribute[] attributes);

    void setUnauthAttributes(Attribute[] attributes);
}

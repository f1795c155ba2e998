/*
 * Adds setters for authenticated and unauthenticated attributes to the enveloped-data forwarding
 * of EncryptionStateImpl, routing both through one SMimeAuthEncryptedAdapter.
 */
package iaik.smime;

import iaik.asn1.structures.Attribute;

/**
 * AuthEncryptionState over a SMimeAuthEncrypted, reached through its SMimeAuthEncryptedAdapter.
 */
class AuthEncryptionStateImpl extends EncryptionStateImpl implements AuthEncryptionState {

    private final SMimeAuthEncryptedAdapter adapter;

    AuthEncryptionStateImpl(SMimeAuthEncrypted encrypted) {
        this(new SMimeAuthEncryptedAdapter(encrypted));
    }

    /**
     * The same adapter instance is passed to the superclass and also kept here, so attribute
     * setting and the inherited enveloped-data calls act on one object.
     */
    private AuthEncryptionStateImpl(SMimeAuthEncryptedAdapter adapter) {
        super(adapter);
        this.adapter = adapter;
    }

    public void setAuthAttributes(Attribute[] attributes) {
        adapter.setAuthenticatedAttributes(attributes);
    }

    public void setUnauthAttributes(Attribute[] attributes) {
        adapter.setUnauthenticatedAttributes(attributes);
    }
}

package iaik.cms;

import iaik.asn1.ObjectID;

/**
 * An ObjectID used as CMS content type.
 */
public class CMSObjectID extends ObjectID {

    public CMSObjectID(String oid) {
        super(oid);
    }

    /**
     * Clears the encoded form (none is kept).
     */
    public void clearEncoded() {
    }
}

package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * A CMS content type object that a {@link ContentInfo} can wrap.
 */
public interface ContentStream {

    /**
     * Returns the CMS content type of this object, e.g. ObjectID.cms_signedData.
     */
    ObjectID getContentType();

    /**
     * Returns this object as ASN1Object (without ContentInfo).
     */
    ASN1Object toASN1Object() throws CMSException;
}

/*
 * Holds the content-type attribute value as a single object identifier. It is built from an
 * ObjectID or decoded from an ASN.1 object, and toASN1Object returns that same ObjectID instance
 * with no wrapping, so decode and encode mirror each other.
 */
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

/**
 * The ContentType attribute (RFC 5652, 11.1): ContentType ::= OBJECT IDENTIFIER
 */
public class CMSContentType extends AttributeValue {

    public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.3", "ContentType");

    private ObjectID contentType_;

    public CMSContentType() {
    }

    public CMSContentType(ObjectID contentType) {
        contentType_ = contentType;
    }

    public CMSContentType(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public ObjectID get() {
        return contentType_;
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    public ASN1Object toASN1Object() {
        return contentType_;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Any ASN.1 type other than OBJECT IDENTIFIER is refused with CodingException, so after a
        // successful decode contentType_ holds an ObjectID.
        if (!(obj instanceof ObjectID)) {
            throw new CodingException("ContentType must be an OBJECT IDENTIFIER!");
        }
        contentType_ = (ObjectID) obj;
    }

    public String toString() {
        return "ContentType: " + contentType_.getName();
    }
}

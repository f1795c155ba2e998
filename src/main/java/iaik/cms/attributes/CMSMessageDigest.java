/*
 * Holds the message-digest attribute value as raw digest bytes. They are taken directly by the
 * constructor or pulled out of an OCTET STRING by decode, and toASN1Object wraps them in a new
 * OCTET_STRING on each call.
 */
package iaik.cms.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.Util;

/**
 * The MessageDigest attribute (RFC 5652, 11.2): MessageDigest ::= OCTET STRING
 */
public class CMSMessageDigest extends AttributeValue {

    public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.4", "MessageDigest");

    private byte[] digest_;

    public CMSMessageDigest() {
    }

    public CMSMessageDigest(byte[] digest) {
        digest_ = digest;
    }

    public CMSMessageDigest(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public byte[] getDigest() {
        return digest_;
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    public ASN1Object toASN1Object() {
        return new OCTET_STRING(digest_);
    }

    public void decode(ASN1Object obj) throws CodingException {
        // The type is checked before the value is cast to byte[], so a wrongly typed attribute
        // fails with CodingException rather than ClassCastException.
        if (!obj.isA(ASN.OCTET_STRING)) {
            throw new CodingException("MessageDigest must be an OCTET STRING!");
        }
        digest_ = (byte[]) obj.getValue();
    }

    public String toString() {
        return "MessageDigest: " + Util.toString(digest_, 0, digest_.length);
    }
}

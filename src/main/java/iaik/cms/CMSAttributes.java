package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SET OF Attribute that keeps the encoding it was parsed from (with the SET tag) until it is
 * changed. Holds the registry of the attribute value classes decoded from UnknownAttributeValues.
 */
class CMSAttributes extends Attributes implements AttributeSet {

    // attribute type -> AttributeValue class (public no-arg constructor, decode(ASN1Object))
    private static final Map<ObjectID, Class<?>> registry = new HashMap<>();

    static {
        registry.put(CMSContentType.oid, CMSContentType.class);
        registry.put(CMSMessageDigest.oid, CMSMessageDigest.class);
        String[] names = { "iaik.smime.ess.SigningCertificate", "iaik.smime.ess.SigningCertificateV2",
            "iaik.smime.ess.MsgSigDigest" };
        for (String name : names) {
            try {
                Class<?> c = Class.forName(name);
                registry.put((ObjectID) c.getField("oid").get(null), c);
            } catch (Exception | LinkageError ex) {
                // class not available: its attributes stay unknown
            }
        }
    }

    /** The DER encoding as parsed (SET tag), or null. */
    byte[] encoded_;

    CMSAttributes() {
    }

    CMSAttributes(Attribute[] attributes) {
        super(attributes);
    }

    CMSAttributes(byte[] encoded) throws CodingException {
        // an implicitly tagged [n] SET OF is read as SET OF
        if ((encoded[0] & 0xc0) == 0x80) {
            encoded = encoded.clone();
            encoded[0] = 0x31;
        }
        decode(DerCoder.decode(encoded));
        encoded_ = encoded;
    }

    CMSAttributes(ASN1Object obj) throws CodingException {
        decode(obj);
        encoded_ = DerCoder.encode(obj);
    }

    CMSAttributes(DerInputStream in) throws CodingException, IOException {
        this(Asn1Helper.readBytes(in));
    }

    /**
     * Reads the attributes from the stream; a context specific tag is taken as implicit tag of the
     * SET OF.
     */
    CMSAttributes(InputStream in, boolean implicitTagging) throws CodingException, IOException {
        this(Asn1Helper.readBytes(in));
    }

    public void addAttribute(Attribute attr, boolean replace) {
        encoded_ = null;
        super.addAttribute(attr, replace);
    }

    public Attribute[] getAttributes(ObjectID type) {
        List<Attribute> result = new ArrayList<>();
        for (Attribute attr : attributes) {
            if (attr.getType().equals(type)) {
                result.add(attr);
            }
        }
        return result.toArray(new Attribute[0]);
    }

    public void removeAttribute(ObjectID type) {
        encoded_ = null;
        attributes.removeIf(attr -> attr.getType().equals(type));
    }

    public void clearAll() {
        encoded_ = null;
        attributes.clear();
    }

    public void clearEncoded() {
        encoded_ = null;
    }

    public byte[] encodeAsAsn1SET(boolean sort) throws CodingException {
        return DerCoder.encode(toAsn1SET(sort));
    }

    /**
     * Decodes the value into the registered AttributeValue class of its type; an unregistered
     * type is returned as it is.
     */
    static AttributeValue decodeValue(UnknownAttributeValue value) throws CodingException {
        Class<?> c = registry.get(value.getAttributeType());
        if (c == null) {
            return value;
        }
        try {
            AttributeValue result = (AttributeValue) c.getDeclaredConstructor().newInstance();
            result.decode(value.toASN1Object());
            return result;
        } catch (ReflectiveOperationException ex) {
            throw new CodingException("Cannot create " + c.getName() + ": " + ex);
        }
    }
}

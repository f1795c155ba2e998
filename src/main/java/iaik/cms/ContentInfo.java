package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ContentInfo ::= SEQUENCE { contentType ContentType, content [0] EXPLICIT ANY DEFINED BY
 * contentType }, wrapping a CMS content type object.
 */
public class ContentInfo {

    private ContentStream content_;

    public ContentInfo(ContentStream content) {
        content_ = content;
    }

    public ObjectID getContentType() {
        return content_.getContentType();
    }

    public ContentStream getContent() {
        return content_;
    }

    /**
     * Returns the ContentInfo; indefinite length if the content is encoded so (streamed).
     */
    public ASN1Object toASN1Object() throws CMSException {
        ASN1Object content = content_.toASN1Object();
        boolean indefinite = content.indefiniteLength();
        SEQUENCE contentInfo = new SEQUENCE(indefinite);
        contentInfo.addComponent(content_.getContentType());
        CON_SPEC explicit = new CON_SPEC(0, content);
        explicit.setIndefiniteLength(indefinite);
        contentInfo.addComponent(explicit);
        return contentInfo;
    }

    public void writeTo(OutputStream os) throws IOException {
        try {
            DerCoder.encodeTo(toASN1Object(), os);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }
}

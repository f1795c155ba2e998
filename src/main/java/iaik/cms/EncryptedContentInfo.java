package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The non-streaming EncryptedContentInfo: the encrypted content is held as a whole, read at
 * once when parsed and encrypted at once when encoded (so that the MAC is known right after
 * toASN1Object).
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {

    /**
     * The encrypted content.
     */
    private byte[] content_;

    /**
     * Creates an EncryptedContentInfo for encrypting the given content.
     */
    public EncryptedContentInfo(ObjectID contentType, byte[] content) {
        super(contentType, new ByteArrayInputStream(content));
    }

    /**
     * Creates an EncryptedContentInfo for a parsed content type and algorithm.
     */
    public EncryptedContentInfo(ObjectID contentType, AlgorithmID contentEncAlg) {
        super(contentType, contentEncAlg);
    }

    void a(DerInputStream in) throws IOException {
        super.a(in);
        if (a != null) {
            content_ = iaik.utils.Util.readStream(a);
            a = new ByteArrayInputStream(content_);
        }
    }

    /**
     * Returns the encrypted content (parsed, or computed by toASN1Object), or null.
     */
    public byte[] getContent() {
        return content_;
    }

    ASN1Object encryptedContent(InputStream encrypted) throws CMSException {
        content_ = readAll(encrypted);
        return blockSize_ > 0 ? new OCTET_STRING(new ByteArrayInputStream(content_), blockSize_)
            : new OCTET_STRING(content_);
    }
}

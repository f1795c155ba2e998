package iaik.cms;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The non-streaming EncryptedContentInfo: the encrypted content is held as a whole, read at
 * once when parsed.
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {

    /**
     * The encrypted content.
     */
    private byte[] content_;

    /**
     * Creates an EncryptedContentInfo for a parsed content type and algorithm.
     */
    public EncryptedContentInfo(ObjectID contentType, AlgorithmID contentEncAlg) {
        super(contentType, contentEncAlg);
    }

    void readEncryptedContent(DerInputStream in) throws IOException {
        super.readEncryptedContent(in);
        if (contentStream_ != null) {
            content_ = iaik.utils.Util.readStream(contentStream_);
            contentStream_ = new ByteArrayInputStream(content_);
        }
    }

    /**
     * Returns the parsed encrypted content, or null.
     */
    public byte[] getContent() {
        return content_;
    }
}

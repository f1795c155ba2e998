package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.cms.EncryptedContentInfoStream;

import java.io.InputStream;

/**
 * The encrypted content info of the S/MIME enveloped types. getCipher() (inherited) gives the
 * cipher in use, whose parameters are kept for setting the cipher up again.
 */
class PlainContentInfo extends EncryptedContentInfoStream {

    PlainContentInfo(ObjectID contentType, InputStream content) {
        super(contentType, content);
    }
}

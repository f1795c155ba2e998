package iaik.smime;

import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.SignedDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The signed data of an S/MIME signed message, written wrapped in a ContentInfo. For
 * multipart/signed (explicit) its content digests are set by the SMimeBodyPart that writes the
 * content.
 */
class JMailSMimeSigned extends SignedDataStream {

    /**
     * Creates signed data for the content (null if explicit).
     *
     * @param mode IMPLICIT or EXPLICIT
     */
    JMailSMimeSigned(InputStream content, int mode) {
        super(content, mode);
    }

    /**
     * Parses signed data (wrapped in a ContentInfo or not).
     */
    JMailSMimeSigned(InputStream is) throws CMSParsingException, IOException {
        super(is);
    }

    /**
     * Writes this signed data wrapped in a ContentInfo.
     */
    public void writeTo(OutputStream os) throws IOException {
        new ContentInfo(this).writeTo(os);
    }
}

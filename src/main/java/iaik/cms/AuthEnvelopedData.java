package iaik.cms;

import java.io.IOException;
import java.io.InputStream;

/**
 * The CMS AuthEnvelopedData type, not streamed: parsed at once.
 */
public class AuthEnvelopedData extends AuthEnvelopedDataStream {

    /**
     * Parses an AuthEnvelopedData (or a ContentInfo holding one).
     */
    public AuthEnvelopedData(InputStream in) throws CMSParsingException, IOException {
        super(in);
    }
}

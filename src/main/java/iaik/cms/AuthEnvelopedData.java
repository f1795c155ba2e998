package iaik.cms;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The CMS AuthEnvelopedData type, not streamed: the content is encrypted (and the MAC computed)
 * at once when the object is encoded, and parsed at once.
 */
public class AuthEnvelopedData extends AuthEnvelopedDataStream {

    /**
     * Creates an AuthEnvelopedData for encrypting the given content.
     *
     * @param keySize the key size in bits, or -1 for the algorithm's default
     */
    public AuthEnvelopedData(ObjectID type, byte[] content, AlgorithmID contentEncAlg, int keySize,
        SecurityProvider prov) {
        super(type, null, contentEncAlg, keySize, prov);
        encryptedContentInfo_ = new EncryptedContentInfo(type, content);
        encryptedContentInfo_.setSecurityProvider(prov);
        encryptedContentInfo_.setAuthEnveloped(true);
        inputLength_ = content.length;
    }

    public AuthEnvelopedData(byte[] content, AlgorithmID contentEncAlg) {
        this(ObjectID.cms_data, content, contentEncAlg, -1, null);
    }

    /**
     * Parses an AuthEnvelopedData (or a ContentInfo holding one).
     */
    public AuthEnvelopedData(InputStream in) throws CMSParsingException, IOException {
        super(in);
    }

    public AuthEnvelopedData(InputStream in, SecurityProvider prov) throws CMSParsingException,
        IOException {
        super(in, prov);
    }

    /**
     * Returns the decrypted content (after setupCipher); fails if the MAC does not verify.
     */
    public byte[] getContent() throws IOException {
        return Util.readStream(getInputStream());
    }
}

package iaik.smime;

import iaik.asn1.structures.Attribute;
import iaik.cms.CMSParsingException;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePartDataSource;

/**
 * This class is a wrapper to the &quot;authEnvelopedData&quot; CMS object.
 */
public class AuthEncryptedContent extends EncryptedContent {

    /**
     * Shared by all instances and read only by the DataSource constructor, so changing it affects
     * contents parsed afterwards, not existing ones.
     */
    private static boolean useEncryptedContentInfoStream = true;

    public AuthEncryptedContent() {
        super();
    }

    /**
     * Create new secure message content of the specified type.
     */
    public AuthEncryptedContent(CryptoContent content) throws MessagingException {
        super(content);
    }

    /**
     * Creates a new secure message content from the specified input stream. The input stream must contain the whole
     * MIME body part.
     *
     * @param inputStream
     *         the input stream to be used to create the SecureContent object.
     *
     * @exception IOException
     *             if an error occurred while parsing the MIME body part.
     */
    public AuthEncryptedContent(InputStream inputStream) throws IOException {
        // The whole body part is parsed first; its data source then supplies both the CMS stream
        // and the Content-Type.
        this(new MimePartDataSource(SMimeUtil.toMimeBodyPart(inputStream)));
    }

    /**
     * Creates a new secure message content from the specified data source object. The input stream of the data source
     * must contain the whole MIME body part.
     *
     * @param dataSource
     *         the data source object to be used to create the SecureContent object.
     *
     * @exception IOException
     *             if an error occurred while parsing the MIME body part.
     */
    public AuthEncryptedContent(DataSource dataSource) throws IOException {
        try {
            // The implicit super() has already set a default content type. The static flag picks
            // which parser constructor builds the state, instead of going through
            // createState(InputStream).
            state = useEncryptedContentInfoStream
                    ? new AuthEncryptionStateImpl(new SMimeAuthEncrypted(dataSource.getInputStream(), null, -1L))
                    : new AuthEncryptionStateImpl(new SMimeAuthEncrypted(dataSource.getInputStream()));
        } catch (CMSParsingException ex) {
            // Only the exception text survives; the parsing exception is not attached as cause.
            throw new IOException(ex.toString());
        }

        this.dataSource = dataSource;
        // take over the content type of the supplied data source
        try {
            // On a missing or unparsable type the default from the superclass constructor stays,
            // and its smime-type comes from getSMimeType here.
            contentType = new ContentType(dataSource.getContentType());
        } catch (Exception ex) {
        }
    }

    /**
     * Creates a new encryption state wrapper.
     *
     * @return an EncryptionState object matching the content type of this secure message.
     */
    EncryptionState createState() {
        // Overriding both createState methods makes the lazily created state in every inherited
        // setter an auth-enveloped one.
        return new AuthEncryptionStateImpl(new SMimeAuthEncrypted());
    }

    /**
     * Creates a new encryption state wrapper from the specified input stream.
     *
     * @param inputStream
     *         the input stream from which the encryption state will be constructed.
     *
     * @return an EncryptionState object matching the content type of this secure message.
     *
     * @exception IOException
     *             if an error occurred while parsing the input stream.
     */
    EncryptionState createState(InputStream inputStream) throws IOException {
        return new AuthEncryptionStateImpl(new SMimeAuthEncrypted(inputStream));
    }

    /**
     * Get the smime-type parameter value of this CMS object.
     *
     * @return The S/MIME type represented by the actual object
     */
    public String getSMimeType() {
        return "authEnveloped-data";
    }

    /**
     * Sets the authenticated attributes to be included, when the authenticated enveloped data object is generated
     * for this SMIME message.
     *
     * @param attributes
     *         the list of authenticated attributes.
     */
    public void setAuthenticatedAttributes(Attribute[] attributes) {
        // The cast below requires an AuthEncryptionState; a state of any other type fails with
        // ClassCastException.
        if (state == null) {
            state = createState();
        }

        ((AuthEncryptionState) state).setAuthAttributes(attributes);
    }

    /**
     * Sets the unauthenticated attributes to be included, when the authenticated enveloped data object is generated
     * for this SMIME message.
     *
     * @param attributes
     *         the list of unauthenticated attributes.
     */
    public void setUnauthenticatedAttributes(Attribute[] attributes) {
        if (state == null) {
            state = createState();
        }
        ((AuthEncryptionState) state).setUnauthAttributes(attributes);
    }

    /**
     * Specifies whether the <code>EncryptedContentInfoStream</code> optimization is to be used, or not.
     *
     * @param use
     *         if set, the <code>EncryptedContentStream</code> is used.
     *
     * @see iaik.cms.EncryptedContentInfoStream
     */
    public static void setUseEncryptedContentInfoStream(boolean use) {
        useEncryptedContentInfoStream = use;
    }
}

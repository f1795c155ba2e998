/*
 * Converts between application/pkcs7-mime mail parts and S/MIME content objects for the JavaBeans
 * Activation Framework. getContent picks a wrapper class from the smime-type text in the content
 * type. When that text names no known type, it decides by the object identifier at the start of
 * the DER data. getTransferData guards getContent with the single supported flavor, and writeTo
 * dispatches on the object's class.
 */
package iaik.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.cms.CompressedDataStream;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.ActivationDataFlavor;
import javax.mail.MessagingException;

public class encrypted_content implements javax.activation.DataContentHandler {
    private ActivationDataFlavor dataFlavor;

    public encrypted_content() {
        // The one supported flavor uses String as its representation class and reuses the MIME
        // type as its presentable name. getTransferData accepts only flavors equal to it.
        dataFlavor = new ActivationDataFlavor(String.class, "application/pkcs7-mime", "application/pkcs7-mime");
    }

    public Object getContent(javax.activation.DataSource dataSource) throws java.io.IOException {
        Object ret = null;

        // check the content type of the data
        String ct = dataSource.getContentType().toLowerCase();
        if (ct != null && (ct.indexOf("application/pkcs7-mime") != -1 || ct.indexOf("application/x-pkcs7-mime") != -1)) {
            // Substring matching makes the order matter. authenveloped-data must be tested before
            // enveloped-data: a type such as smime-type=authenveloped-data also contains
            // enveloped-data and would otherwise become an EncryptedContent.
            if (ct.indexOf("signed-data") != -1)
                ret = new SignedContent(dataSource);

            else if (ct.indexOf("authenveloped-data") != -1)
                ret = new AuthEncryptedContent(dataSource);

            else if (ct.indexOf("enveloped-data") != -1)
                ret = new EncryptedContent(dataSource);

            else if (ct.indexOf("certs-only") != -1)
                ret = new SignedContent(dataSource);

            else if (ct.indexOf("signed-receipt") != -1)
                ret = new iaik.smime.ess.ReceiptContent(dataSource);

            else if (ct.indexOf("compressed-data") != -1)
                ret = new CompressedContent(dataSource);
        }
        // Reached when the type is neither pkcs7 MIME variant or names no recognized smime-type. A
        // signed-receipt cannot be found this way, since its identifier is not among the checks
        // below.
        if (ret == null) {
            // The MIME type is not known -> decide based on the OID
            InputStream in = dataSource.getInputStream();
            ObjectID contentType = new DerInputStream(in).readSequence().readObjectID();
            // Only the leading ObjectID is read before the stream is closed. The chosen wrapper is
            // then built from the data source, not from this stream.
            in.close();

            if (contentType.equals(ObjectID.cms_signedData))
                ret = new SignedContent(dataSource);
            else if (contentType.equals(ObjectID.cms_envelopedData))
                ret = new EncryptedContent(dataSource);
            else if (contentType.equals(ObjectID.cms_authEnvelopedData))
                ret = new AuthEncryptedContent(dataSource);
            else if (contentType.equals(CompressedDataStream.contentType))
                ret = new CompressedContent(dataSource);

            else // problem -> unsupported/unknown
                throw new IOException("Unsupported CMS type!");
        }

        return ret;
    }

    public Object getTransferData(java.awt.datatransfer.DataFlavor df, javax.activation.DataSource ds) throws IOException {
        if (!dataFlavor.equals(df)) {
            return null;
        }
        return getContent(ds);
    }

    public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
        return new java.awt.datatransfer.DataFlavor[] { dataFlavor };
    }

    /**
     * mimeType is not consulted; the class of obj alone selects the writer, and the first matching
     * instanceof test wins.
     */
    public void writeTo(Object obj, String mimeType, java.io.OutputStream os) throws java.io.IOException {
        try {
            if (obj instanceof AuthEncryptedContent) {
                ((AuthEncryptedContent) obj).writeTo(os);
            } else if (obj instanceof EncryptedContent) {
                ((EncryptedContent) obj).writeTo(os);
            } else if (obj instanceof SignedContent) {
                ((SignedContent) obj).writeTo(os);
            } else if (obj instanceof iaik.smime.ess.ReceiptContent) {
                ((iaik.smime.ess.ReceiptContent) obj).writeTo(os);
            } else if (obj instanceof CompressedContent) {
                ((CompressedContent) obj).writeTo(os);
            } else {
                throw new MessagingException("Cannot write this object. It has to be an instance of iaik.smime.EncryptedContent or iaik.smime.SignedContent or iaik.smime.ess.ReceiptContent!");
            }
        } catch (javax.mail.MessagingException ex) {
            // Wrapping lets the MessagingException, including the one thrown above for an
            // unsupported object, leave through the IOException signature while remaining
            // available from getCause.
            throw new WrappedMessagingException(ex, ex.toString());
        }
    }
}

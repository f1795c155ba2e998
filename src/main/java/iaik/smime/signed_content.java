/*
 * Connects multipart/signed to JavaBeans Activation: reading wraps the DataSource in a
 * SignedContent, and writing streams a Multipart.
 */
package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;

/**
 * JavaBeans Activation handler for multipart/signed: hands out a SignedContent.
 */
public class signed_content implements DataContentHandler {

    /**
     * The one flavor offered: the SignedContent class under the MIME type multipart/signed.
     */
    private final ActivationDataFlavor dataFlavor = new ActivationDataFlavor(SignedContent.class,
        "multipart/signed", "multipart/signed");

    public Object getContent(DataSource dataSource) throws IOException {
        return new SignedContent(dataSource);
    }

    /**
     * Any flavor other than the single SignedContent one yields null.
     */
    public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
        return dataFlavor.equals(df) ? getContent(ds) : null;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { dataFlavor };
    }

    public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
        // The object must be a Multipart, else a ClassCastException is thrown; a
        // MessagingException is rethrown wrapped with its text.
        try {
            ((Multipart) obj).writeTo(os);
        } catch (MessagingException ex) {
            throw new WrappedMessagingException(ex, ex.toString());
        }
    }
}

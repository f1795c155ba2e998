package iaik.smime;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * A MimeMultipart to be used for the multipart contents of signed or encrypted parts.
 */
public class SMimeMultipart extends MimeMultipart {

    public SMimeMultipart() {
        super();
    }

    public SMimeMultipart(String subtype) {
        super(subtype);
    }

    public SMimeMultipart(DataSource ds) throws MessagingException {
        super(ds);
    }
}

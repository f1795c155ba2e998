package iaik.smime;

import javax.mail.internet.MimeMultipart;

/**
 * A MimeMultipart to be used for the multipart contents of signed or encrypted parts.
 */
public class SMimeMultipart extends MimeMultipart {
}

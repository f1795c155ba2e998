package iaik.smime;

import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;

/**
 * Global S/MIME settings.
 */
public class SMimeParameters {

    /** Subtype of new application/pkcs7-mime contents. */
    static String subType = "pkcs7-mime";

    /** Writes text canonically (CRLF line ends); binary parts and multiparts (whose parts write themselves) are left as they are. */
    private static final Canonicalizer canonicalizer = new Canonicalizer() {
        public OutputStream canonicalizeOutputStream(OutputStream os, String contentType, String encoding) {
            return "binary".equalsIgnoreCase(encoding) || contentType != null && contentType.startsWith("multipart")
                ? os : new CanonicalizeOutputStream(os);
        }
    };

    /** Knows the S/MIME content handlers (from META-INF/mailcap) even if the default map was replaced. */
    private static final MailcapCommandMap commandMap = new MailcapCommandMap();

    private SMimeParameters() {
    }

    public static boolean getNewContentTypes() {
        return "pkcs7-mime".equals(subType);
    }

    /** Whether decrypted or decompressed contents are canonicalized before they are parsed: no. */
    public static boolean isCanonicalize() {
        return false;
    }

    /** Whether SMimeBodyParts refuse plain MimeMultipart contents: no. */
    public static boolean getCheckForSMimeParts() {
        return false;
    }

    public static Canonicalizer getCanonicalizer() {
        return canonicalizer;
    }

    /**
     * Lets the handler use the command map that maps the S/MIME types to their content handlers.
     */
    public static void setDataHandlerCommandMap(DataHandler dh) {
        dh.setCommandMap(commandMap);
    }

    /**
     * Returns the content of the handler if it is a CryptoContent, otherwise null.
     */
    public static CryptoContent getContentFor(DataHandler dh) {
        try {
            Object content = dh.getContent();
            return content instanceof CryptoContent ? (CryptoContent) content : null;
        } catch (Exception ex) {
            return null;
        }
    }
}

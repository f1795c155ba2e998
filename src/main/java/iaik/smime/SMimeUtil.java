package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ObjectID;
import iaik.asn1.UTCTime;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.attributes.CMSContentType;
import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * S/MIME helper functions.
 */
public class SMimeUtil {

    /** id-signingTime (RFC 5652). */
    private static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "SigningTime");
    /** id-aa-encrypKeyPref (RFC 8551). */
    private static final ObjectID encrypKeyPref = new ObjectID("1.2.840.113549.1.9.16.2.11",
        "SMIMEEncryptionKeyPreference");

    private SMimeUtil() {
    }

    /**
     * Parses a whole MIME body part (headers and content) from the stream.
     */
    public static MimeBodyPart toMimeBodyPart(InputStream is) throws IOException {
        try {
            return new MimeBodyPart(is);
        } catch (MessagingException ex) {
            throw new IOException("Error parsing body part: " + ex.toString());
        }
    }

    /**
     * Returns a stream giving the MIME entity read from is with CRLF line ends; the bodies of
     * binary parts are passed unchanged.
     */
    public static InputStream canonicalize(InputStream is) throws IOException {
        return new CanonicalizeInputStream(new LineInputStream(is), null);
    }

    /**
     * Replaces the message's headers of the names given in headers by those headers, and saves
     * the message if asked to.
     */
    public static void copyHeaders(MimeMessage message, InternetHeaders headers, boolean saveChanges)
        throws MessagingException {
        if (headers != null) {
            for (Enumeration<?> e = headers.getAllHeaders(); e.hasMoreElements();) {
                message.removeHeader(((Header) e.nextElement()).getName());
            }
            for (Enumeration<?> e = headers.getAllHeaders(); e.hasMoreElements();) {
                Header header = (Header) e.nextElement();
                message.addHeader(header.getName(), header.getValue());
            }
        }
        if (saveChanges) {
            message.saveChanges();
        }
    }

    /**
     * Makes the standard signed attributes: ContentType (contentType), SigningTime (now) if
     * defaults are asked for, and SMIMEEncryptionKeyPreference if an issuer and serial number is
     * given.
     */
    public static Attributes makeStandardAttributes(IssuerAndSerialNumber encryptionCert,
        boolean addDefaultAttributes, ObjectID contentType) {
        Attributes attributes = new Attributes();
        attributes.addAttribute(new Attribute(CMSContentType.oid, new ASN1Object[] { contentType }));
        if (addDefaultAttributes) {
            attributes.addAttribute(new Attribute(signingTime, new ASN1Object[] { new UTCTime(new Date()) }));
        }
        if (encryptionCert != null) {
            attributes.addAttribute(new Attribute(encrypKeyPref,
                new ASN1Object[] { new CON_SPEC(0, encryptionCert.toASN1Object(), true) }));
        }
        return attributes;
    }
}

package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSRuntimeException;
import iaik.cms.DebugCMS;
import iaik.cms.OutputStreamHashEngine;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * SMimeBodyPart extends MimeBodyPart. When it belongs to a signed message, it
 * calculates the digest values of its content while being written and sets
 * them on the associated signed data object.
 * 
 */

public class SMimeBodyPart extends MimeBodyPart {

    private static boolean debug = false;

    /**
     * Only set by the package constructor; when present, writeTo computes digests and stores them
     * on it.
     */
    private JMailSMimeSigned signedData = null;
    private boolean canonicalize = true;
    private Canonicalizer canonicalizer;
    /**
     * Set at the start of writeTo, so it is true even when writing fails.
     */
    private boolean written = false;
    private boolean checkSMime;

    static {
        debug = DebugCMS.getDebugMode() && debug;
    }

    /**
     * Create a default MimeBodyPart object.
     */
    public SMimeBodyPart() {
        // The S/MIME part check defaults to the global SMimeParameters setting at construction.
        this.checkSMime = SMimeParameters.getCheckForSMimeParts();
    }

    /**
     * Create a SMimeBodyPart in case of S/MIME signed data.
     * 
     * @param dh the DataHandler.
     * @param signedData the SMimeSigned object.
     */
    SMimeBodyPart(DataHandler dh, JMailSMimeSigned signedData) {
        this.signedData = signedData;
        super.dh = dh;
        SMimeParameters.setDataHandlerCommandMap(super.dh);
        this.checkSMime = SMimeParameters.getCheckForSMimeParts();
    }

    /**
     * Create a SMimeBodyPart from the given headers and content bytes
     * 
     * @param headers the MIME headers.
     * @param content the part's content as byte array.
     */
    public SMimeBodyPart(InternetHeaders headers, byte[] content)
        throws MessagingException {
        super(headers, content);
        this.checkSMime = SMimeParameters.getCheckForSMimeParts();
    }


    /**
     * Setting the check for S/MIME parts.
     * 
     * @param checkForSMimeParts if true, multipart content set by a DataHandler
     * 			 must be a SignedContent or SMimeMultipart instead of a plain MimeMultipart
     */
    public void checkForSMimeParts(boolean checkForSMimeParts) {
        this.checkSMime = checkForSMimeParts;
    }
    
    /**
     * Check if this part was already written.
     * 
     * @return if true, the part was already written.
     */
    boolean isWritten() {
        return this.written;
    }

    void setCanonicalizer(Canonicalizer canonicalizer) {
        this.canonicalizer = canonicalizer;
    }

    /**
     * Set the content of this part.
     * 
     * @param dh the DataHandler that will provide the content.
     * @throws MessagingException if the content cannot be accessed or is a plain
     *             MimeMultipart while the check for S/MIME parts is enabled.
     */
    public void setDataHandler(DataHandler dh) throws MessagingException {
        // A null handler is ignored and the current content is kept.
        if (dh == null) {
            return;
        }
        SMimeParameters.setDataHandlerCommandMap(dh);
        // The check uses the handler's type: this part's Content-Type is set from it on update.
        if (this.checkSMime) {
        	String type = dh.getContentType();
	        if (type != null && type.startsWith("multipart")) {
	            Object oContent = null;
	            try {
	                oContent = dh.getContent();
	            } catch (IOException e) {
	                throw new MessagingException("Error accessing content of DataHandler: " + e.toString());
	            }
	            // Plain MimeMultipart content is rejected; SignedContent and SMimeMultipart are
	            // accepted.
	            if ((oContent instanceof MimeMultipart)
	                && !(oContent instanceof SignedContent)
	                && !(oContent instanceof SMimeMultipart)) {
	                throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
	            }
	        }
        }
        super.setDataHandler(dh);
    }

    /**
     * Writes the <code>MimeBodyPart</code> to the specified
     * <code>OutputStream</code>. The body part is first preceded by the
     * appropriate RFC822 headers.
     * 
     * @param os The <code>OutputStream</code> to which this body part is
     *            written.
     * @exception IOException if an I/O error occurred while writing to the
     *                output stream.
     * @exception MessagingException if any other error occurred.
     */
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        written = true;
        if (!this.canonicalize) {
            super.writeTo(os);
            return;
        }
        // Falls back to the global canonicalizer on first write.
        if (this.canonicalizer == null) {
            this.canonicalizer = SMimeParameters.getCanonicalizer();
        }
        final String contentType = getContentType();
        try {
            if (this.signedData != null) {
                final AlgorithmID[] digestAlgorithms = signedData.getDigestAlgorithms();
                final OutputStreamHashEngine[] osdigests = new OutputStreamHashEngine[digestAlgorithms.length];
                // Each hash engine wraps the stream from the previous one, so every digest sees
                // the same bytes, taken after canonicalization.
                final SecurityProvider provider = SecurityProvider.getSecurityProvider();
                // chain one hash engine per digest algorithm in front of the output
                for (int i = 0; i < digestAlgorithms.length; i++) {
                    osdigests[i] = provider.getOutputStreamHashEngine(digestAlgorithms[i], new BufferedOutputStream(os));
                    os = osdigests[i].getOutputStream();
                }
                if (contentType != null && contentType.startsWith("multipart")) {
                    // no canonicalization done
                    super.writeTo(os);
                } else {
                    final String encoding = getEncoding();
                    super.writeTo(this.canonicalizer.canonicalizeOutputStream(os, contentType, encoding));
                }
                for (int i = 0; i < osdigests.length; i++) {
                    signedData.clearSignatures(false, true);
                    AlgorithmID digestAlgorithm = digestAlgorithms[i];
                    byte[] digestValue;
                    // -1 marks a fixed-length digest; SHAKE algorithms need an explicit output
                    // length, and the result length is checked against it.
                    int shakeOutputLen = Utils.getShakeOutputLen(digestAlgorithm);                
                    if (shakeOutputLen == -1) {
                        digestValue = osdigests[i].getHash();
                    } else {
                        try {
                            digestValue = osdigests[i].getHash(shakeOutputLen);
                        } catch (DigestException e) {
                            throw new CMSRuntimeException("Error calculating hash value: " + e.toString(), e);
                        }
                        if (digestValue.length != shakeOutputLen) {
                            throw new CMSRuntimeException(
                                "Invalid length (" + digestValue.length + ") of hash value. Must be " + shakeOutputLen + "!");                            
                        }
                    }
                    // One digest is stored per algorithm, in the order of getDigestAlgorithms.
                    signedData.setMessageDigest(digestAlgorithm, digestValue);
                }
            } else {
                final String encoding = getEncoding();
                // Without signed data the content is only canonicalized, with no digests.
                super.writeTo(this.canonicalizer.canonicalizeOutputStream(
                    new BufferedOutputStream(os), contentType, encoding));
            }
        } catch (NoSuchAlgorithmException ex) {
            // A missing digest algorithm is treated as an internal error and thrown unchecked.
            throw new InternalErrorException(ex);
        }
    }

}

package iaik.smime;

import iaik.cms.DebugCMS;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Abstract class representing JavaMail content types.
 */
public abstract class SMimeContent implements CryptoContent {

    static boolean debug = false;

    /**
     * Set once in the static initializer; when true, unwrapHandler replaces matching handlers.
     */
    private static boolean wrapCheck = false;

    /**
     * Encoded sample message used only by the probe below.
     */
    private static String sampleData = "RGF0ZTogRnJpLCA2IERlYyAyMDEzIDE0OjU5OjE3ICswMTAwIChDRVQpDQpGcm9tOiB0ZXN0QG1pbWUudGVzdA0KVG86IHRlc3RAbWltZS50ZXN0DQpNZXNzYWdlLUlEOiA8MjY3OTA3MTcuMS4xMzg2MzM4MzU3NDI1LkphdmFNYWlsLmRicmF0a29AY2FtdWxvcz4NClN1YmplY3Q6IE9yaWdpbmFsIG1lc3NhZ2UNCk1JTUUtVmVyc2lvbjogMS4wDQpDb250ZW50LVR5cGU6IG11bHRpcGFydC9taXhlZDsgDQoJYm91bmRhcnk9Ii0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3Ig0KDQotLS0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3DQpDb250ZW50LVR5cGU6IHRleHQvcGxhaW47IGNoYXJzZXQ9dXMtYXNjaWkNCkNvbnRlbnQtVHJhbnNmZXItRW5jb2Rpbmc6IDdiaXQNCg0KVGhpcyBpcyB0aGUgZmlyc3QgYm9keSBwYXJ0LgoKDQotLS0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3DQpDb250ZW50LVR5cGU6IHRleHQvcGxhaW47IGNoYXJzZXQ9dXMtYXNjaWkNCkNvbnRlbnQtVHJhbnNmZXItRW5jb2Rpbmc6IDdiaXQNCg0KVGhpcyBpcyB0aGUgc2Vjb25kIGJvZHkgcGFydC4KCg0KLS0tLS0tPV9QYXJ0XzBfMTAyODQ0MzAuMTM4NjMzODM1NzM0Ny0tDQo=";
    
    static {
        debug = DebugCMS.getDebugMode() && debug;
        // probe whether writing a part that uses the DataHandler of a parsed
        // message fails; if so, such handlers are replaced in unwrapHandler
        byte[] sampleMessage = Util.decodeByteArray(sampleData);
        MimeBodyPart test = new MimeBodyPart();
        // The check stays true only when writing the part throws MessagingException. It becomes
        // false when setting the handler fails, when writing succeeds, or when an IOException
        // occurs.
        boolean check = true;
        try {
            test.setDataHandler((new MimeMessage(null,
                    new ByteArrayInputStream(sampleMessage)))
                    .getDataHandler());
        } catch (Exception ex) {
            check = false;
        }
        try {
            test.writeTo(new ByteArrayOutputStream());
            // Writing worked, so handlers need no replacement.
            check = false;
        } catch (MessagingException ex) {
            // writing failed: keep the check enabled
        } catch (IOException ex) {
            // An I/O failure is not the failure being probed for.
            check = false;
        }
        wrapCheck = check;
    }

    /** Content of this SMimeContent. */
    DataHandler dataHandler;

    /** The Content-Type of this SMimeContent object. */
    ContentType contentType;

    /** The DataSource used internally. */
    DataSource dataSource;

    /** The MimeMessage for this SMimeContent object. */
    MimeMessage message;

    /** The associated CryptoContent. */
    CryptoContent cryptoContent;

    /** The currently set headers. */
    MimeHeaderHolder headerState;

    /** Recommended block size for output */
    int blockSize = 2048; // default: 2K
    
    /**
     * Default constructor.
     */
    protected SMimeContent() {
        // empty
    }

    /**
     * Get the content of this part.
     * 
     * @return Object the content (encapsulated javaMail content type).
     * @exception IOException if the data handler cannot get the content.
     * @exception MessagingException if the object could not be read.
     */
    public Object getContent() throws IOException, MessagingException {
        Object content = null;
        // Called to build dataHandler; if it stays null, null is returned.
        if (this.dataHandler == null) {
            this.getDataHandler();
        }
        if (this.dataHandler != null) {
            content = this.dataHandler.getContent();
        }
        return content;
    }

    /**
     * Get the Content-Type of this SMimeContent.
     * 
     * @return String the Content-Type.
     */
    public String getContentType() {
        // contentType must be set, otherwise this throws NullPointerException.
        return this.contentType.toString();
    }

    /**
     * Get the DataHandler for this content.
     * 
     * @return DataHandler the DataHandler.
     * @exception MessagingException if the DataHandler cannot be encoded.
     */
    public abstract DataHandler getDataHandler() throws MessagingException;

    /**
     * Since some data handlers fail when its output is included in a signature/encryption
     * process the DataHandler needs to be replaced, depending on data source
     * @param originalHandler the original DataHandler
     * @return DataHandler a replaced or the original DataHandler
     */
    static final DataHandler unwrapHandler(DataHandler originalHandler) {
        // Matching is done by class name. The replacement wraps the same DataSource.
        // originalHandler must not be null when wrapCheck is true.
        DataHandler dh = originalHandler;
        if (wrapCheck) {
            String className = originalHandler.getClass().getName();
            if (className != null && className.indexOf("MimePartDataHandler") != -1) {
                dh = new DataHandler(originalHandler.getDataSource());
            }
        }
        return dh;
    }
    
    /**
     * Returns an input stream for this SMimeContent object.
     * 
     * @return InputStream the stream for this SMimeContent object.
     * @exception MessagingException if an error occurs.
     * @exception IOException if an IO error occurs.
     */
    public InputStream getInputStream() throws IOException, MessagingException {
        if (this.dataHandler == null) {
            this.getDataHandler();
        }
        InputStream iStream = null;
        if (this.dataHandler != null) {
            iStream = this.dataHandler.getInputStream();
        }
        return iStream;
    }

    /**
     * Get the S/MIME Content-Type of this SMimeContent object.
     * 
     * @return String the S/MIME Content-Type.
     */
    public abstract String getSMimeType();

    /**
     * Set the recommended block size for output, i.e. output is
     * written in chunks of the given size.
     * @param blockSize the block size
     */
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }
    
    /**
     * Set the content of this SMimeContent.
     * 
     * @param content the content (handled or not by a DataHandlerFactory).
     * @param type the Content-Type of content.
     * @exception MessagingException if the setting fails.
     */
    public void setContent(Object content, String type)
        throws MessagingException {
        boolean contentSet = false;
        // A Part's handler is reused together with all of the part's headers. A missing
        // Content-Type is written into the caller's part. Any exception falls back to wrapping the
        // whole object.
        if (content instanceof Part) {
            // let's copy the data handler
            try {
                Part part = (Part) content;
                DataHandler partHandler = part.getDataHandler();
                if (partHandler != null) {
                    if (part.getContentType() == null) {
                        part.setHeader("Content-Type", type);
                    }
                    this.setDataHandlerInternal(partHandler, true, true, true, 
                            part.getAllHeaders());
                    contentSet = true;
                }
            } catch (Exception ex) {
                // fall through
            }
        }
        // cryptoContent is set here directly, so setDataHandlerInternal is told not to derive it.
        if (!contentSet) {
            if (content instanceof CryptoContent) {
                this.cryptoContent = (CryptoContent) content;
            } else {
                this.cryptoContent = null;
            }
            DataHandler dh = new DataHandler(content, type);
            this.setDataHandlerInternal(dh, false, true, true, null);
        }
    }

    /**
     * Set the content of this SMimeContent from a MimeMultipart.
     * 
     * @param content the content (handled or not by a DataHandlerFactory).
     * @exception MessagingException if the setting fails.
     */
    public void setContent(Multipart content) throws MessagingException {
        // Only SignedContent counts as crypto content; any other multipart clears it.
        if (content instanceof SignedContent) {
            this.cryptoContent = (SignedContent) content;
        } else {
            this.cryptoContent = null;
        }
        this.setDataHandlerInternal(new DataHandler(content, content.getContentType()), false, true, true, null);
    }

    /**
     * Set the contents headers specifying the data.
     * 
     * @param contentHeaders the message's content headers
     */
    public void setContentContentHeaders(Header[] contentHeaders) {
        if (this.headerState == null) {
            this.headerState = new MimeHeaderHolder();
        }
        // Only a real header change drops the cached data source and copies the headers onto an
        // existing message.
        if (this.headerState.replaceHeaders(contentHeaders)) {
            this.dataSource = null;
            InternetHeaders headers = this.headerState.getHeaders();
            if (headers != null && this.message != null) {
                try {
                    SMimeUtil.copyHeaders(this.message, headers, true);
                } catch (MessagingException ex) {
                    throw new SMimeRuntimeException("Error setting header: "
                        + ex.toString(), ex);
                }
            }
        }
    }

    /**
     * Set the content Content-Transfer-Encoding header attribute.
     * 
     * @param encoding the Content-Transfer-Encoding.
     */
    public void setContentContentTransferEncoding(String encoding) {
        if (this.headerState == null) {
            this.headerState = new MimeHeaderHolder();
        }
        // A changed encoding is written to the message and saved immediately; a runtime exception
        // reports failure.
        if (this.headerState.setContentTransferEncoding(encoding)) {
            this.dataSource = null;
            if (this.message != null) {
                try {
                    this.message.setHeader("Content-Transfer-Encoding", encoding);
                    this.message.saveChanges();
                } catch (MessagingException ex) {
                    throw new SMimeRuntimeException("Error setting header: "
                        + ex.toString(), ex);
                }
            }
        }
    }

    /**
     * Sets the DataHandler for this SMimeContent.
     * 
     * @param dh the DataHandler.
     * @exception MessagingException if the setting fails.
     */
    public void setDataHandler(DataHandler dh) throws MessagingException {
        this.setDataHandlerInternal(dh, true, true, true, null);
    }

    /**
     * Internal implementation of {@link #setDataHandler(DataHandler)}.
     * @param dh the data handler
     * @param updateCryptoContent if the associated crypto content is determined
     * 		from the data handler
     * @param saveChanges if the changes of the internal message are saved
     * @param applyHeaders if the content headers will be applied
     * @param extraHeaders extra headers to be applied
     * @throws MessagingException in case of error
     */
    private void setDataHandlerInternal(DataHandler dh, boolean updateCryptoContent, boolean saveChanges, 
    		boolean applyHeaders, @SuppressWarnings("rawtypes") Enumeration extraHeaders) throws MessagingException {
        // Null is rejected here, unlike SMimeBodyPart.setDataHandler, which ignores it.
        if (dh == null) {
            throw new NullPointerException("Cannot set null content!");
        }
        this.dataHandler = unwrapHandler(dh);
        SMimeParameters.setDataHandlerCommandMap(this.dataHandler);
        if (updateCryptoContent) {
        	this.cryptoContent = SMimeParameters.getContentFor(this.dataHandler);
        }
        this.dataSource = null;
        boolean messageSet = false;
        if (this.dataHandler.getContentType().startsWith("message")) {
            Object msg = null;
            try {
                msg = this.dataHandler.getContent();
                if (msg instanceof MimeMessage) {
                    // take headers from enveloped message
                    this.message = (MimeMessage) msg;
                    messageSet = true;
                }
            } catch (IOException ex) {
                throw new MessagingException(ex.getMessage());
            } finally {
                if (msg != null && (msg instanceof InputStream)) {
                    try {
                        ((InputStream) msg).close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }
        }
        if (!messageSet) {
            // Otherwise a session-less message is created to carry the handler and headers.
            this.message = new MimeMessage((Session) null);
            this.message.setDataHandler(this.dataHandler);
        }
        // Headers are applied in this order: extra headers, stored header state, then the crypto
        // content's own headers.
        if (extraHeaders != null) {
        	while (extraHeaders.hasMoreElements()) {
        		Header hdr = (Header) extraHeaders.nextElement();
        		this.message.setHeader(hdr.getName(), hdr.getValue());
        	}
        }
        if (this.headerState != null && applyHeaders) {
            SMimeUtil.copyHeaders(message, this.headerState.getHeaders(), false);
        }
        if (this.cryptoContent != null) {
            this.cryptoContent.setHeaders(this.message);
        }
        if (saveChanges) {
        	this.message.saveChanges();
        }
        // Only a message created here has these headers removed; an enclosed message keeps its
        // own.
        if (!messageSet) {
        	// remove headers that saving added to the newly created message
        	this.message.removeHeader("Message-ID");
        	this.message.removeHeader("Mime-Version");
        }
    }

    /**
     * Sets all or some of the given headers in the MIME message of this
     * S/MIME message. Implementations may choose to ignore certain headers.
     * 
     * @param headers the headers.
     */
    public abstract void setHeaders(Part headers);

    /**
     * Sets the string as the text content of this message with MIME type
     * <tt>text/plain</tt>.
     * 
     * @param text the text.
     * @exception MessagingException if an error occurs.
     */
    public void setText(String text) throws MessagingException {
        // Replaces the content through setDataHandler, so the crypto content is derived again from
        // the new handler.
        this.setDataHandler(new DataHandler(text, "text/plain"));
    }
}

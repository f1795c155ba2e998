package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * An S/MIME signed content: multipart/signed (explicit: the content is the first body part, the
 * signature the second) or application/pkcs7-mime signed-data (implicit: the content is inside
 * the signed data). Either way body part 0 is the signed MIME entity.
 */
public class SignedContent extends MimeMultipart implements CryptoContent {

    /** True for signed-data, false for multipart/signed. */
    private boolean implicit;

    /** The signed data being built, or the one received. */
    private JMailSMimeSigned signedData;

    /** The source of a received content; written back unchanged. */
    private DataSource dataSource;

    /**
     * Creates a content to be signed.
     *
     * @param implicit true for application/pkcs7-mime signed-data, false for multipart/signed
     */
    public SignedContent(boolean implicit) {
        super("signed");
        this.implicit = implicit;
        signedData = new JMailSMimeSigned(null, implicit ? SignedDataStream.IMPLICIT : SignedDataStream.EXPLICIT);
        if (implicit) {
            contentType = "application/" + SMimeParameters.subType + "; smime-type=signed-data; name=smime.p7m";
        } else {
            setParameter("protocol", "application/pkcs7-signature");
        }
    }

    /**
     * Parses a received signed content (multipart/signed or signed-data).
     */
    public SignedContent(DataSource dataSource) throws IOException {
        try {
            contentType = dataSource.getContentType();
            ContentType type = new ContentType(contentType);
            implicit = !type.match("multipart/signed");
            if (implicit) {
                signedData = new JMailSMimeSigned(dataSource.getInputStream());
                InputStream content = signedData.getInputStream();
                // certs-only has no content
                if (content != null) {
                    addBodyPart(new MimeBodyPart(new ByteArrayInputStream(Util.readStream(content))));
                }
            } else {
                MimeMultipart parts = new MimeMultipart(dataSource);
                for (int i = 0; i < parts.getCount(); i++) {
                    addBodyPart(parts.getBodyPart(i));
                }
                signedData = new JMailSMimeSigned(getBodyPart(1).getInputStream());
                // the content is digested as received: the first part, with CRLF line ends
                String boundary = type.getParameter("boundary");
                LineInputStream in = new LineInputStream(dataSource.getInputStream());
                String line;
                while ((line = in.readLine()) != null && !line.equals("--" + boundary)) {
                    // skip the preamble
                }
                signedData.setInputStream(new CanonicalizeInputStream(in, boundary));
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Error parsing signed content: " + ex.toString());
        }
        this.dataSource = dataSource;
    }

    private void setParameter(String name, String value) {
        try {
            ContentType type = new ContentType(contentType);
            type.setParameter(name, value);
            contentType = type.toString();
        } catch (MessagingException ex) {
            throw new InternalErrorException(ex);
        }
    }

    /**
     * Sets the content to be signed.
     */
    public void setContent(Object content, String type) throws MessagingException {
        DataHandler dh = new DataHandler(content, type);
        SMimeBodyPart part;
        if (implicit) {
            part = new SMimeBodyPart();
            part.setDataHandler(dh);
        } else {
            // digests the content for signedData while it is written
            part = new SMimeBodyPart(dh, signedData);
        }
        if (getCount() > 0) {
            removeBodyPart(0);
        }
        addBodyPart(part, 0);
        if (!implicit && getCount() == 1) {
            addBodyPart(signaturePart());
        }
        dataSource = null;
    }

    /**
     * Sets the text to be signed (text/plain).
     */
    public void setText(String text) throws MessagingException {
        setContent(text, "text/plain");
    }

    // the application/pkcs7-signature part; the signature is made when the part is written
    private MimeBodyPart signaturePart() throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new DataSource() {
            public InputStream getInputStream() throws IOException {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                signedData.writeTo(os);
                return new ByteArrayInputStream(os.toByteArray());
            }

            public OutputStream getOutputStream() throws IOException {
                throw new IOException("Not supported!");
            }

            public String getContentType() {
                return "application/pkcs7-signature";
            }

            public String getName() {
                return "smime.p7s";
            }
        }));
        part.setHeader("Content-Type", "application/pkcs7-signature; name=smime.p7s");
        part.setHeader("Content-Transfer-Encoding", "base64");
        part.setDisposition("attachment");
        part.setFileName("smime.p7s");
        return part;
    }

    /**
     * Sets the certificates to be included (usually the signers' chains).
     */
    public void setCertificates(Certificate[] certificates) {
        signedData.setCertificates(certificates);
        dataSource = null;
    }

    /**
     * Adds a signer; the algorithms are chosen from its key. The signed attributes are
     * ContentType, SigningTime and MessageDigest.
     */
    public void addSigner(PrivateKey privateKey, X509Certificate certificate) {
        SignerInfo signerInfo = new SignerInfo(certificate, null, null, privateKey);
        signerInfo.setSignedAttributes(SMimeUtil.makeStandardAttributes(null, true, ObjectID.cms_data).toArray());
        signedData.addSignerInfo(signerInfo);
        if (!implicit) {
            StringBuffer micalg = new StringBuffer();
            AlgorithmID[] algorithms = signedData.getDigestAlgorithms();
            for (int i = 0; i < algorithms.length; i++) {
                micalg.append(i > 0 ? "," : "").append(algorithms[i].getName().toLowerCase());
            }
            setParameter("micalg", micalg.toString());
        }
        dataSource = null;
    }

    public SignerInfo[] getSignerInfos() {
        return signedData.getSignerInfos();
    }

    /**
     * Verifies the signer at the index with its certificate included in the message.
     *
     * @return the signer's certificate
     * @exception SignatureException if the signature is not valid
     */
    public X509Certificate verify(int index) throws SignatureException {
        return signedData.verify(index);
    }

    public void setHeaders(Part part) {
        if (implicit) {
            try {
                part.setDisposition("attachment");
                part.setFileName("smime.p7m");
                part.setHeader("Content-Transfer-Encoding", "base64");
            } catch (MessagingException ex) {
                throw new InternalErrorException(ex);
            }
        }
    }

    /**
     * Writes the content: a received one as it was received; a new one signed, as
     * multipart/signed or as the DER encoded signed-data.
     */
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        if (dataSource != null) {
            InputStream is = dataSource.getInputStream();
            try {
                Utils.copyStream(is, os, new byte[8192]);
            } finally {
                is.close();
            }
            return;
        }
        updateHeaders();
        if (!implicit) {
            super.writeTo(os);
            return;
        }
        ByteArrayOutputStream entity = new ByteArrayOutputStream();
        getBodyPart(0).writeTo(entity);
        JMailSMimeSigned signed = new JMailSMimeSigned(new ByteArrayInputStream(entity.toByteArray()),
            SignedDataStream.IMPLICIT);
        signed.setCertificates(signedData.getCertificates());
        SignerInfo[] signerInfos = signedData.getSignerInfos();
        for (int i = 0; i < signerInfos.length; i++) {
            signed.addSignerInfo(signerInfos[i]);
        }
        // signatures of an earlier write are made again
        signed.clearSignatures(false, true);
        signedData = signed;
        signed.writeTo(os);
    }
}

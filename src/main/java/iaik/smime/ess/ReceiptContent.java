/*
 * Builds or reads an ESS signed receipt: a Receipt carried as the implicit content of a CMS
 * SignedData. On the sending side, the Receipt and a MsgSigDigest are derived from the original
 * message's SignerInfo. setSigner then adds a signer whose signed attributes carry that digest,
 * and writeTo wraps the SignedData in a ContentInfo. On the reading side, a DataSource is checked
 * for a signed-receipt MIME type and parsed into SignedData and Receipt, and writeTo copies its
 * bytes verbatim. Every setter that changes the SignedData drops the DataSource, so later writes
 * re-encode instead of echoing stale input.
 */
package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SMimeUtil;
import iaik.utils.InternalErrorException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

public class ReceiptContent implements CryptoContent {

    private static boolean debug = false;

    static {
        debug = DebugCMS.getDebugMode() && debug;
    }

    /**
     * Non-null only after parsing; while set, writeTo emits these original bytes instead of
     * encoding signedData.
     */
    private DataSource dataSource;
    private SignedData signedData;
    private Receipt receipt;
    private ContentType contentType;
    /**
     * Set only by the SignerInfo constructors; without it, signing works only if the supplied
     * attributes already contain a MsgSigDigest.
     */
    private MsgSigDigest msgSigDigest;
    private boolean initialized = true;
    /**
     * Null means the default SecurityProvider is looked up when the attribute digest is computed.
     */
    private SecurityProvider securityProvider;

    /**
     * Picks application/pkcs7-mime or application/x-pkcs7-mime according to
     * SMimeParameters.getNewContentTypes(), always with smime-type=signed-receipt.
     */
    ReceiptContent() {
        contentType = new ContentType("application", SMimeParameters.getNewContentTypes() ? "pkcs7-mime" : "x-pkcs7-mime",
                null);
        contentType.setParameter("smime-type", "signed-receipt");
    }

    public ReceiptContent(SignerInfo signerInfo) throws ESSException {
        this(signerInfo, null);
    }

    public ReceiptContent(SignerInfo signerInfo, SecurityProvider securityProvider) throws ESSException {
        this();

        this.securityProvider = securityProvider;

        receipt = new Receipt(signerInfo);
        byte asnReceipt[] = DerCoder.encode(receipt.toASN1Object());
        // The DER-encoded Receipt becomes the implicit content, typed with Receipt.oid, so it
        // travels inside the signed structure.
        signedData = new SignedData(asnReceipt, Receipt.oid, SignedDataStream.IMPLICIT);
        try {
            SecurityProvider provider = this.securityProvider;
            if (provider == null)
                provider = SecurityProvider.getSecurityProvider();
            Attribute[] signedAttributes = signerInfo.getSignedAttributes();
            // MsgSigDigest is a digest over the original signed attributes, so a SignerInfo
            // without them cannot yield a receipt.
            if (signedAttributes == null || signedAttributes.length == 0) {
                throw new ESSException("Cannot create signed receipt. Missing signed attributes in original SignerInfo!");
            } else {
                // The attributes are DER-encoded as a SET OF and hashed with the original signer's
                // digest algorithm; for SHA-256 that yields a 32-byte MsgSigDigest.
                byte encodedAttributes[] = DerCoder.encode(ASN.createSetOf(signedAttributes));
                byte attributeDigest[] = provider.getHash(signerInfo.getDigestAlgorithm(), encodedAttributes);
                msgSigDigest = new MsgSigDigest(attributeDigest);
            }
        } catch (Exception e) {
            throw new ESSException("Error processing receipt: " + e.toString());
        }
    }

    /**
     * No MsgSigDigest is derived here, so signing this receipt later needs attributes that already
     * contain one.
     */
    public ReceiptContent(Receipt r) {
        this();
        receipt = r;
        byte asnReceipt[] = DerCoder.encode(receipt.toASN1Object());
        signedData = new SignedData(asnReceipt, Receipt.oid, SignedDataStream.IMPLICIT);
    }

    public ReceiptContent(DataSource dataSource) throws IOException {
        this();
        try {
            this.dataSource = dataSource;
            // Replaces the default content type from the no-arg constructor with the one declared
            // by the source.
            contentType = new ContentType(dataSource.getContentType());
            String smimeType = contentType.getParameter("smime-type");
            if (smimeType == null || !smimeType.equalsIgnoreCase("signed-receipt"))
                throw new IOException("Invalid smime type for signed receipt: " + smimeType);
            // Both the current and the x- prefixed pkcs7-mime types are accepted.
            if (!contentType.match("application/x-pkcs7-mime") && !contentType.match("application/pkcs7-mime"))
                throw new IOException("Unknown mime type: " + contentType.toString());
            signedData = new SignedData(dataSource.getInputStream());
            InputStream contentStream = signedData.getInputStream();
            // The Receipt is decoded from the start of the SignedData content stream.
            receipt = new Receipt(contentStream);
            // finish stream
            while (contentStream.read() != -1) ;
        } catch (MessagingException e) {
            throw new IOException("Error reading message content: " + e.getMessage());
        } catch (CMSException e) {
            throw new IOException("Error parsing content: " + e.getMessage());
        }
    }

    public X509CRL[] getCRLs() {
        // Guards the package-private constructor, which leaves signedData null; the other
        // constructors always set it.
        return signedData == null ? new X509CRL[0] : signedData.getCRLs();
    }

    public Certificate[] getCertificates() {
        return signedData == null ? new Certificate[0] : signedData.getCertificates();
    }

    public Object getContent() {
        return receipt;
    }

    public String getContentType() {
        return contentType.toString();
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public String getSMimeType() {
        return "signed-receipt";
    }

    public SignerInfo[] getSignerInfos() {
        // Unlike the getters above, this has no null guard for signedData.
        return signedData.getSignerInfos();
    }

    /**
     * Starts from the standard attributes with the receipt content type, passing an
     * IssuerAndSerialNumber for forCert when it is not null, and then appends MsgSigDigest.
     */
    private Attribute[] makeAttributes(X509Certificate forCert, boolean prependDefaultAttributes)
            throws ESSException {
        if (msgSigDigest == null)
            throw new ESSException("Cannot create attributes for signed receipt. MsgSigDigest attribute required!");
        try {
            Attributes attributes = SMimeUtil.makeStandardAttributes(forCert == null ? null
                    : new IssuerAndSerialNumber(forCert), prependDefaultAttributes, ObjectID.receipt);
            attributes.addAttribute(new Attribute(msgSigDigest));
            return attributes.toArray();
        } catch (Exception e) {
            throw new ESSException("Error adding attributes: " + e.getMessage());
        }
    }

    public void setCRLs(X509CRL[] crls) {
        // Clearing dataSource makes writeTo re-encode so the new CRLs appear in the output.
        signedData.setCRLs(crls);
        dataSource = null;
    }

    public void setCertificates(Certificate[] certificates) {
        signedData.setCertificates(certificates);
        dataSource = null;
    }

    /**
     * Marks the part as a base64 attachment named smime.p7m; a MessagingException here becomes an
     * unchecked InternalErrorException.
     */
    public void setHeaders(Part part) {
        try {
            part.setDisposition("attachment");
            part.setFileName("smime.p7m");
            part.addHeader("Content-Transfer-Encoding", "base64");
        } catch (MessagingException e) {
            throw new InternalErrorException(e);
        }
    }

    // adds the MsgSigDigest if not present
    private Attribute[] makeAttributes(Attribute attributes[])
            throws ESSException {
        Attributes attrs = new Attributes();
        if (attributes != null)
            attrs.addAttributes(attributes);
        // An existing MsgSigDigest in the caller's attributes is kept as is and not checked
        // against msgSigDigest.
        if (attrs.getAttribute(MsgSigDigest.oid) == null) {
            if (msgSigDigest == null)
                throw new ESSException("Cannot create attributes for signed receipt. MsgSigDigest attribute required!");
            try {
                attrs.addAttribute(new Attribute(msgSigDigest), true);
            } catch (CodingException e) {
                throw new ESSException("Cannot encode MsgSigDigest attribute: " + e.getMessage());
            }
        }
        return attrs.toArray();
    }

    /**
     * The given SignerInfo's signed attributes are overwritten: an empty set is replaced by the
     * default set, otherwise MsgSigDigest is added if absent.
     */
    public void setSigner(SignerInfo signerInfo) throws NoSuchAlgorithmException, ESSException {
        if (signerInfo == null)
            throw new NullPointerException("Cannot set null signer!");
        Attribute attributes[] = signerInfo.getSignedAttributes();
        if (attributes == null || attributes.length == 0)
            // create default set of attributes
            attributes = makeAttributes(null, false);
        else
            attributes = makeAttributes(attributes);
        signerInfo.setSignedAttributes(attributes);
        signedData.addSignerInfo(signerInfo);
        dataSource = null;
    }

    public void setSigner(PrivateKey signerKey, X509Certificate signerCert, AlgorithmID digestAlgorithm,
                          AlgorithmID signAlgorithm, X509Certificate attributeCert, boolean prependDefaultAttributes)
            throws NoSuchAlgorithmException, ESSException {

        // Builds the attribute set from attributeCert first, so a missing MsgSigDigest fails
        // before any key is used.
        setSigner(signerKey, signerCert, digestAlgorithm, signAlgorithm, makeAttributes(attributeCert,
                prependDefaultAttributes));

    }

    /**
     * Add a signer.
     *
     * @param signerKey        the signers private key.
     * @param signerCert       the signers X.509 public key certificate.
     * @param digestAlgorithm  the digest algorithm used to calculate the hash value to be signed 
     *                         or <code>null</code> for default.
     * @param signAlgorithm    the key algorithm or <code>null</code> for default.
     * @param attributes       the set of attributes
     *
     * @throws NoSuchAlgorithmException if any of the given algorithms is unknown or not
     *                                  supported in the used security providers.
     */
    public void setSigner(PrivateKey signerKey, X509Certificate signerCert, AlgorithmID digestAlgorithm,
                          AlgorithmID signAlgorithm, Attribute[] attributes)
            throws NoSuchAlgorithmException, ESSException {
        // Only the key is null-checked here; a null signerCert fails inside IssuerAndSerialNumber.
        if (signerKey == null)
            throw new NullPointerException("Cannot sign receipt with null private key!");
        if (attributes == null || attributes.length == 0)
            attributes = makeAttributes(null, false);
        else
            attributes = makeAttributes(attributes);
        // Null algorithms default to SHA-256 and rsaEncryption, cloned so the shared AlgorithmID
        // constants are never handed out.
        SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(signerCert),
                digestAlgorithm == null ? (AlgorithmID) AlgorithmID.sha256.clone() : digestAlgorithm,
                signAlgorithm == null ? (AlgorithmID) AlgorithmID.rsaEncryption.clone() : signAlgorithm, signerKey);
        signerInfo.setSignedAttributes(attributes);
        signedData.addSignerInfo(signerInfo);
        dataSource = null;
    }

    /**
     * Verifies the first signer, index 0.
     */
    public X509Certificate verify() throws SignatureException {
        return verify(0);
    }

    public X509Certificate verify(int resultIndex) throws SignatureException {
        return signedData.verify(resultIndex);
    }

    public SignerInfo verify(X509Certificate validSignerCert) throws SignatureException {
        return signedData.verify(validSignerCert);
    }

    public void verify(PublicKey publicKey) throws SignatureException {
        verify(publicKey, 0);
    }

    public void verify(PublicKey publicKey, int resultIndex) throws SignatureException {
        signedData.verify(publicKey, resultIndex);
    }

    /**
     * A parsed receipt is copied byte for byte, keeping its original encoding and signatures; if
     * the source yields no stream, nothing is written.
     */
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        if (dataSource != null) {
            InputStream ds = dataSource.getInputStream();
            if (ds != null) {
                try {
                    Utils.copyStream(ds, os, null);
                } finally {
                    if (ds != null) {
                        try {
                            ds.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
        } else {
            try {
                if (signedData == null)
                    throw new NullPointerException("Cannot write null SignedData!");
                ContentInfo ci = new ContentInfo(signedData);
                ci.writeTo(os);
            } catch (Exception e) {
                throw new IOException("Error writing SignedData: " + e.toString());
            }
        }
    }

}

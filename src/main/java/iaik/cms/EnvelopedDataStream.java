package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The CMS EnvelopedData type, streamed: the content is encrypted while the object is written,
 * and decrypted while getInputStream() is read.
 */
public class EnvelopedDataStream {

    protected EncryptedContentInfoStream encryptedContentInfo_;

    /**
     * The content encryption key.
     */
    protected SecretKey symmetricKey_;

    /**
     * True while the content encryption key has not yet been encrypted for the recipients.
     */
    protected boolean keyChanged_;

    protected SecurityProvider securityProvider_;

    protected Vector recipientInfos_ = new Vector();

    protected int blockSize_ = 2048;

    OriginatorInfo originatorInfo_;

    protected EnvelopedDataStream() {
    }

    /**
     * Creates an EnvelopedDataStream encrypting the given data (content type id-data) with a new
     * key for the given algorithm.
     *
     * @param keyLength the key length in bits, or -1 (or 0) for the algorithm's default
     */
    public EnvelopedDataStream(InputStream data, AlgorithmID contentEncAlg, int keyLength)
        throws NoSuchAlgorithmException {
        encryptedContentInfo_ = new EncryptedContentInfoStream(ObjectID.cms_data, data);
        try {
            symmetricKey_ = encryptedContentInfo_.setupCipher(contentEncAlg, keyLength, null);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException ex) {
            throw new NoSuchAlgorithmException("Cannot set up cipher: " + ex.toString());
        }
        keyChanged_ = true;
    }

    public EnvelopedDataStream(InputStream data, AlgorithmID contentEncAlg)
        throws NoSuchAlgorithmException {
        this(data, contentEncAlg, -1);
    }

    /**
     * Parses an EnvelopedData (or a ContentInfo holding one) from the given stream.
     */
    public EnvelopedDataStream(InputStream in) throws CMSParsingException, IOException {
        decode(in);
    }

    /**
     * Parses an EnvelopedData (or a ContentInfo holding one); the encrypted content is read later
     * through getInputStream().
     */
    public void decode(InputStream in) throws CMSParsingException, IOException {
        DerInputStream seq = (in instanceof DerInputStream ? (DerInputStream) in
            : new DerInputStream(in)).readSequence();
        if (seq.nextTag() == 6) {
            if (!seq.readObjectID().equals(ObjectID.cms_envelopedData)) {
                throw new CMSParsingException("Content type not EnvelopedData!");
            }
            seq = seq.readContextSpecific().readSequence();
        }
        seq.readInteger(); // version
        if (seq.nextIsContextSpecific()) {
            seq.readContextSpecific(16);
            originatorInfo_ = new OriginatorInfo(seq);
        }
        RecipientInfo[] recipientInfos = RecipientInfo.parseRecipientInfos(seq, securityProvider_);
        recipientInfos_ = Util.getVector(recipientInfos);
        // originator keys given by certificate
        for (int i = 0; i < recipientInfos.length; i++) {
            if (originatorInfo_ != null && recipientInfos[i] instanceof KeyAgreeRecipientInfo) {
                KeyAgreeRecipientInfo ri = (KeyAgreeRecipientInfo) recipientInfos[i];
                if (ri.getOriginator() instanceof CertificateIdentifier) {
                    X509Certificate cert = originatorInfo_.getCertificate(
                        (CertificateIdentifier) ri.getOriginator());
                    if (cert != null) {
                        ri.setOriginatorKey(cert.getPublicKey(), null);
                    }
                }
            }
        }
        DerInputStream eci = seq.readSequence();
        ObjectID contentType = eci.readObjectID();
        encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, new AlgorithmID(eci));
        encryptedContentInfo_.setSecurityProvider(securityProvider_);
        encryptedContentInfo_.readEncryptedContent(eci);
    }

    public ObjectID getContentType() {
        return ObjectID.cms_envelopedData;
    }

    public void addRecipientInfo(RecipientInfo recipientInfo) {
        if (recipientInfo.getSecurityProvider() == null) {
            recipientInfo.setSecurityProvider(securityProvider_);
        }
        recipientInfos_.addElement(recipientInfo);
    }

    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        recipientInfos_.removeAllElements();
        for (int i = 0; i < recipientInfos.length; i++) {
            addRecipientInfo(recipientInfos[i]);
        }
    }

    public RecipientInfo[] getRecipientInfos() {
        RecipientInfo[] recipientInfos = new RecipientInfo[recipientInfos_.size()];
        recipientInfos_.copyInto(recipientInfos);
        return recipientInfos;
    }

    public OriginatorInfo getOriginatorInfo() {
        return originatorInfo_;
    }

    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
        originatorInfo_ = originatorInfo;
    }

    public EncryptedContentInfoStream getEncryptedContentInfo() {
        return encryptedContentInfo_;
    }

    public void setInputStream(InputStream in) {
        encryptedContentInfo_.setInputStream(in);
    }

    /**
     * Returns the content: decrypted once setupCipher has been called on a parsed object.
     */
    public InputStream getInputStream() {
        return encryptedContentInfo_.getInputStream();
    }

    /**
     * Sets up the cipher for decrypting the content with the given content encryption key.
     */
    public void setupCipher(Key key) throws CMSException, NoSuchAlgorithmException,
        InvalidKeyException {
        encryptedContentInfo_.setupCipher(key);
    }

    /**
     * Decrypts the content encryption key with the RecipientInfo at the given index and sets up
     * the cipher for decrypting the content.
     */
    public SecretKey setupCipher(Key key, int recipientInfoIndex) throws CMSException,
        NoSuchAlgorithmException, InvalidKeyException {
        if (recipientInfoIndex < 0 || recipientInfoIndex >= recipientInfos_.size()) {
            throw new ArrayIndexOutOfBoundsException("RecipientInfo index out of bounds!");
        }
        return setupCipher(key, (RecipientInfo) recipientInfos_.elementAt(recipientInfoIndex), null);
    }

    /**
     * Decrypts the content encryption key with the RecipientInfo for the given recipient
     * identifier and sets up the cipher for decrypting the content.
     */
    public SecretKey setupCipher(Key key, KeyIdentifier recipientIdentifier) throws CMSException,
        NoSuchAlgorithmException, InvalidKeyException {
        for (int i = 0; i < recipientInfos_.size(); i++) {
            RecipientInfo ri = (RecipientInfo) recipientInfos_.elementAt(i);
            if (ri.isRecipientInfoFor(recipientIdentifier)) {
                return setupCipher(key, ri, recipientIdentifier);
            }
        }
        throw new CMSException("No recipient for the given recipient identifier included!");
    }

    /**
     * Decrypts the content encryption key with the RecipientInfo for the given recipient
     * certificate and sets up the cipher for decrypting the content.
     */
    public SecretKey setupCipher(Key key, X509Certificate recipientCertificate) throws CMSException,
        NoSuchAlgorithmException, InvalidKeyException {
        for (int i = 0; i < recipientInfos_.size(); i++) {
            RecipientInfo ri = (RecipientInfo) recipientInfos_.elementAt(i);
            KeyIdentifier rid = ri.isRecipientInfoFor(recipientCertificate);
            if (rid != null) {
                return setupCipher(key, ri, rid);
            }
        }
        throw new CMSException("No recipient for the given certificate included!");
    }

    private SecretKey setupCipher(Key key, RecipientInfo ri, KeyIdentifier rid) throws CMSException,
        NoSuchAlgorithmException, InvalidKeyException {
        SecretKey cek = ri.decryptKey(key, rid,
            encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
        setupCipher(cek);
        return cek;
    }

    public ASN1Object toASN1Object() throws CMSException {
        return toASN1Object(blockSize_);
    }

    /**
     * Returns this EnvelopedData as ASN1Object; the content encryption key is encrypted for the
     * recipients, and the content is encrypted while the result is encoded.
     *
     * @param blockSize the block size for the encrypted content; <= 0: this object's block size
     *          (<= 0 again: definite length)
     */
    protected ASN1Object toASN1Object(int blockSize) throws CMSException {
        if (blockSize <= 0) {
            blockSize = blockSize_;
        }
        if (recipientInfos_.isEmpty()) {
            throw new CMSException("No recipients specified.");
        }
        if (keyChanged_) {
            if (symmetricKey_ == null) {
                throw new CMSException("No content encryption key!");
            }
            for (int i = 0; i < recipientInfos_.size(); i++) {
                ((RecipientInfo) recipientInfos_.elementAt(i)).encryptKey(symmetricKey_);
            }
            keyChanged_ = false;
        }
        int version = originatorInfo_ != null && !originatorInfo_.isEmpty() ? 2 : 0;
        for (int i = 0; i < recipientInfos_.size(); i++) {
            if (((RecipientInfo) recipientInfos_.elementAt(i)).getVersion() != 0) {
                version = 2;
            }
        }
        encryptedContentInfo_.setBlockSize(blockSize);
        SEQUENCE seq = new SEQUENCE(blockSize > 0);
        seq.addComponent(new INTEGER(version));
        if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
            seq.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
        }
        seq.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));
        seq.addComponent(encryptedContentInfo_.toASN1Object());
        return seq;
    }

    /**
     * Writes this EnvelopedData DER encoded (wrapped in a ContentInfo by subclasses that say so).
     */
    public void writeTo(OutputStream out, int blockSize) throws IOException {
        try {
            DerCoder.encodeTo(toASN1Object(blockSize), out);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }
}

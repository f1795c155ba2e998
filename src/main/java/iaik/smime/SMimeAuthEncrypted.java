package iaik.smime;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.AuthEnvelopedDataStream;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CMSRuntimeException;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Cryptographic message syntax AuthEnvelopedData type: contains an authenticated
 * and encrypted message.
 * 
 */

public class SMimeAuthEncrypted extends AuthEnvelopedDataStream {
    /**
     * Content algorithm, key and cipher parameters are kept so initCipher can set the cipher up
     * again and toASN1Object can encrypt the key for each recipient.
     */
    private AlgorithmID contentAlgorithm;
    private AlgorithmParameters algorithmParams;
    private SecretKey contentKey;
    /**
     * keysPending is true from setupEncryption until toASN1Object has encrypted contentKey for the
     * recipients; deferredSetup is true for CCM algorithms, whose cipher setup waits for
     * setInputStream.
     */
    private boolean keysPending, deferredSetup;

    SMimeAuthEncrypted() {
    }

    /**
     * Parsing constructor; a CMSException from decode is rethrown as an IOException carrying only
     * its text, not the cause.
     */
    public SMimeAuthEncrypted(InputStream inStream) throws IOException {
        this();
        try {
            this.decode(inStream);
        } catch (CMSException e) {
            throw new IOException(e.toString());
        }
    }

    public SMimeAuthEncrypted(InputStream inStream, AlgorithmID algorithmId,
            int keysize) throws NoSuchAlgorithmException {
        super(inStream, algorithmId, keysize);
    }

    public SMimeAuthEncrypted(InputStream inputStream, byte[] aadBlock,
            long plaintextSize) throws CMSParsingException, IOException {
        super(inputStream, aadBlock, plaintextSize, null);
    }

    public void addRecipient(X509Certificate recipient, AlgorithmID keyEncryptionAlgorithm) {
        addRecipientInfo(new KeyTransRecipientInfo(recipient, keyEncryptionAlgorithm));
    }

    /**
     * Adds a recipient identified by his encryption certificate. No
     * originator info is included.
     * 
     * @param recipientCert the recipient's encryption certificate.
     * @param keyEncryptionAlgorithm the algorithm to be used for encrypting the
     *            content encryption key.
     * @param contentAlgorithm the content encryption algorithm.
     * @param keysize the key size of the content encryption key.
     * @return the key pair produced while adding the recipient.
     * @throws SMimeException if the recipient cannot be added.
     */       
    public KeyPair addRecipient(X509Certificate recipientCert, AlgorithmID keyEncryptionAlgorithm,
        AlgorithmID contentAlgorithm, int keysize) throws SMimeException {
        return this.addRecipient(null, null, recipientCert,
            keyEncryptionAlgorithm, contentAlgorithm, keysize);
    }

    /**
     * Adds a recipient identified by his encryption certificate, optionally
     * using originator certificates and an originator private key.
     * 
     * @param originatorCert the originator certificate chain, or null.
     * @param originatorPrivateKey the originator's private key, or null.
     * @param recipientCert the recipient's encryption certificate.
     * @param keyEncryptionAlgorithm the algorithm to be used for encrypting the
     *            content encryption key.
     * @param contentAlgorithm the content encryption algorithm.
     * @param keysize the key size of the content encryption key.
     * @return the key pair produced while adding the recipient.
     * @throws SMimeException if the recipient cannot be added.
     * @see iaik.cms.KeyTransRecipientInfo#KeyTransRecipientInfo
     */
    public KeyPair addRecipient(X509Certificate[] originatorCert, PrivateKey originatorPrivateKey,
        X509Certificate recipientCert, AlgorithmID keyEncryptionAlgorithm, AlgorithmID contentAlgorithm, int keysize)
            throws SMimeException {
        // Recipient handling is shared with SMimeEncrypted by passing this object wrapped in an
        // SMimeAuthEncryptedAdapter.
        return SMimeEncrypted.addKeyAgreeRecipient(new SMimeAuthEncryptedAdapter(this), originatorCert, originatorPrivateKey,
            recipientCert, keyEncryptionAlgorithm, contentAlgorithm, keysize);
    }

    /**
     * Decrypts the content encryption key with the specified private key,
     * using the recipient info at the given index, and sets up the cipher for
     * decrypting the content.
     * 
     * @param recipientPrivateKey the recipient's private key to decrypt the
     *            content encryption key.
     * @param index the index of the recipient info.
     * @return the decrypted content encryption key.
     * @throws SMimeException if the key or content decryption fails.
     */
    public SecretKey decryptSymmetricKey(Key recipientPrivateKey, int index)
            throws SMimeException, InvalidKeyException {
        // InvalidKeyException passes through unchanged so a wrong key stays distinguishable; any
        // other failure becomes an SMimeException with only the message text.
        try {
            return super.setupCipher(recipientPrivateKey, index);
        } catch (InvalidKeyException ike) {
            throw ike;
        } catch (Exception e) {
            throw new SMimeException("Key/content decryption error: " + e.toString());
        }
    }

    /**
     * Decrypts the content encryption key with the specified private key,
     * using the recipient info identified by the given key identifier, and
     * sets up the cipher for decrypting the content.
     * 
     * @param privateKey the recipient's private key used for decryption.
     * @param keyIdentifier the key identifier defining the recipient info to
     *            which this private key belongs.
     * @return the decrypted content encryption key.
     * @throws SMimeException if the key or content decryption fails.
     */
    public SecretKey decryptSymmetricKey(Key privateKey, KeyIdentifier keyIdentifier)
        throws SMimeException, InvalidKeyException {

        // Same exception mapping as the index-based variant.
        try {
            return super.setupCipher(privateKey, keyIdentifier);
        } catch (InvalidKeyException ike) {
            throw ike;
        } catch (Exception e) {
            throw new SMimeException("Key/content decryption error: " + e.toString());
        }
    }

    /**
     * Decrypts the content encryption key with the specified private key,
     * using the recipient info belonging to the given certificate, and sets up
     * the cipher for decrypting the content.
     * 
     * @param privateKey the recipient's private key to decrypt the content
     *            encryption key.
     * @param recipientCert the recipient's encryption certificate.
     * @return the decrypted content encryption key.
     * @throws SMimeException if the key or content decryption fails.
     */
    public SecretKey decryptSymmetricKey(Key privateKey, X509Certificate recipientCert)
            throws SMimeException, InvalidKeyException {
        // Same exception mapping as the index-based variant.
        try {
            return super.setupCipher(privateKey, recipientCert);
        } catch (InvalidKeyException ike) {
            throw ike;
        } catch (Exception e) {
            throw new SMimeException("Key/content decryption error: " + e.toString());
        }
    }

    /**
     * Get the encryption algorithm ID for encrypting the content.
     * 
     * @return AlgorithmID the algorithm used for content encryption
     */
    public AlgorithmID getEncryptionAlgorithm() {
        return this.encryptedContentInfo_.getContentEncryptionAlgorithm();
    }

    /**
     * Get the index of the recipient info addressed for the passed recipient
     * certificate.
     * 
     * @param recipientCertificate the recipient's encryption certificate.
     * @return the index of the recipient info addressed for the passed
     *         recipient certificate or -1, if none was found.
     */
    public int getRecipientInfoIndex(X509Certificate recipientCertificate) {
        // Returns the first matching index, or -1 when no recipient info matches or there are
        // none.
        iaik.cms.RecipientInfo[] recipientInfos = this.getRecipientInfos();
        for (int i = 0; i < recipientInfos.length; i++) {
            if (recipientInfos[i].isRecipientInfoFor(recipientCertificate) != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only for the three AES-CCM identifiers; contentAlgorithm must not be null.
     */
    private static final boolean isCcmAlgorithm(AlgorithmID contentAlgorithm) {
        return (contentAlgorithm.equals(AlgorithmID.aes128_CCM)
            || contentAlgorithm.equals(AlgorithmID.aes192_CCM) || contentAlgorithm
                .equals(AlgorithmID.aes256_CCM));
    }

    /**
     * Sets the input stream supplying the content to be encrypted. For CCM
     * content encryption the whole content is read first, so that the cipher
     * can be set up with the known content length.
     * 
     * @param contentInStream the content to be encrypted.
     * @throws CMSRuntimeException if an error occurs when accessing an
     *             underlying JCE provider.
     */
    public void setInputStream(InputStream contentInStream) {
        // CCM path: the whole content is read into memory so the cipher can be set up with its
        // length. The mask only widens the never-negative array length, so 1000 bytes gives 1000L.
        if (this.deferredSetup) {
            // Provider order is this object's provider, then the default one.
            SecurityProvider provider = this.getSecurityProvider();
            if (provider == null) {
                provider = SecurityProvider.getSecurityProvider();
            }
            // Replaces any content info set up earlier.
            encryptedContentInfo_ = new SMimeEncryptedContentInfoWithData(ObjectID.cms_data, null);
            try {
                byte[] contentBytes = Util.readStream(contentInStream);
                ((SMimeEncryptedContentInfoWithData) encryptedContentInfo_).setPlainContent(contentBytes);
                setupEncryption(contentAlgorithm, contentKey, provider,
                    encryptedContentInfo_, contentBytes.length & 0xFFFFFFFFL);
            } catch (NoSuchAlgorithmException ex) {
                // setInputStream declares no checked exceptions, so a missing algorithm is
                // rethrown unchecked.
                throw new CMSRuntimeException(ex.getMessage(), ex);
            } catch (IOException ex) {
                throw new SMimeRuntimeException("Error reading content: " + ex.toString(), ex);
            }
            // The content is already held in the content info, so the superclass stream setup must
            // not run.
            return;
        }
        super.setInputStream(contentInStream);
    }

    /**
     * Does nothing while keysPending is true, because setupEncryption has already set up the
     * cipher. In deferred mode with no content info yet it returns quietly, since setInputStream
     * does the setup later.
     */
    void initCipher() throws NoSuchAlgorithmException {
        if (!this.keysPending) {
            if (contentKey == null) {
                throw new NullPointerException("Cannot init cipher: Missing content encryption key!");
            }
            if (contentAlgorithm == null) {
                throw new NullPointerException("Cannot init cipher: Missing content encryption algorithm id!");
            }
            if (encryptedContentInfo_ == null) {
                if (this.deferredSetup) {
                    return;
                }
                throw new NullPointerException("Cannot init cipher: Missing encrypted content info!");
            }
            try {
                // Key and parameter errors are mapped to NoSuchAlgorithmException, the only
                // checked exception declared.
                encryptedContentInfo_.setupCipher(contentAlgorithm, contentKey, algorithmParams);
            } catch (InvalidKeyException ex) {
                throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
            } catch (InvalidAlgorithmParameterException ex) {
                throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
            }
        }
    }

    /**
     * Provider order: the argument, then this object's, then the default. setupWithKey still gets
     * the original argument, possibly null, and setupEncryption repeats the same fallback.
     */
    void setupWithNewKey(AlgorithmID contentAlgorithm, int keysize, SecurityProvider provider)
            throws NoSuchAlgorithmException {
        SecurityProvider keyProvider = provider;
        if (keyProvider == null) {
            keyProvider = this.getSecurityProvider();
        }
        if (keyProvider == null) {
            keyProvider = SecurityProvider.getSecurityProvider();
        }
        this.setSecurityProvider(keyProvider);
        this.contentAlgorithm = contentAlgorithm;
        // A fresh content encryption key is generated on every call.
        this.contentKey = keyProvider.generateKey(contentAlgorithm, keysize);
        setupWithKey(contentAlgorithm, this.contentKey, provider);
    }

    void setupWithKey(AlgorithmID contentAlgorithm, SecretKey contentKey,
        SecurityProvider provider) throws NoSuchAlgorithmException {
        this.contentAlgorithm = contentAlgorithm;
        this.contentKey = contentKey;
        // CCM needs the content length, so its setup waits for the content
        this.deferredSetup = isCcmAlgorithm(contentAlgorithm);
        // Non-CCM algorithms are set up now on a streaming content info, with -1 for the unknown
        // payload length.
        if (!this.deferredSetup) {
            this.encryptedContentInfo_ = new PlainContentInfo(ObjectID.cms_data, null);
            setupEncryption(contentAlgorithm, contentKey, provider,
                encryptedContentInfo_, -1L);
        }
    }

    void setupEncryption(AlgorithmID contentAlgorithm, SecretKey contentKey, SecurityProvider provider,
        EncryptedContentInfoStream contentInfoStream, long payloadSize)
            throws NoSuchAlgorithmException {
        // A provider passed in is stored on this object; otherwise this object's, then the
        // default, is used.
        if (provider == null) {
            provider = this.getSecurityProvider();
        } else {
            this.setSecurityProvider(provider);
        }
        if (provider == null) {
            provider = SecurityProvider.getSecurityProvider();
        }
        this.contentAlgorithm = contentAlgorithm;
        this.contentKey = contentKey;
        // Set before the cipher setup so toASN1Object encrypts this key for the recipients and
        // initCipher does not repeat the setup.
        this.keysPending = true;
        contentInfoStream.setSecurityProvider(provider);
        contentInfoStream.setAuthEnveloped(true);
        try {
            byte[] encodedAuthAttrSet = null;
            final Attribute[] authAttribs = this.getAuthenticatedAttributes();
            // Authenticated attributes, when present, are DER-encoded as a SET OF and used as
            // additional authenticated data. The same bytes go to generateAEADParamSpec, which
            // gets null when there are none.
            if (authAttribs != null && authAttribs.length > 0) {
                SET authAttribSetValue = (SET) ASN
                    .createSetOf(authAttribs, true);
                encodedAuthAttrSet = DerCoder.encode(authAttribSetValue);
                contentInfoStream.setAdditionalAuthData(encodedAuthAttrSet);
            }
            AlgorithmParameterSpec paramSpec = provider.generateAEADParamSpec(
                this.contentAlgorithm, encodedAuthAttrSet, payloadSize);
            contentInfoStream.setupCipher(contentAlgorithm, this.contentKey, paramSpec);
            // contentInfoStream must be a PlainContentInfo or a subtype, and the CCM path passes a
            // SMimeEncryptedContentInfoWithData. The parameters the cipher actually uses are kept for initCipher.
            this.algorithmParams = ((PlainContentInfo) contentInfoStream)
                .getCipher().getParameters();
        } catch (InvalidKeyException ex) {
            throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
        } catch (InvalidAlgorithmParameterException ex) {
            throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
        } catch (CodingException ex) {
            throw new NoSuchAlgorithmException("Cannot encode authenticated attributes: " + ex.toString());
        }
    }

    public ASN1Object toASN1Object(int blockSize) throws CMSException {
        // The key is encrypted once per encoding cycle; clearing keysPending stops a second
        // encoding from encrypting it again. Recipient infos added afterwards are not given the
        // key here.
        if (this.contentKey != null && this.keysPending) {
            // a non-CCM cipher was set up with the algorithm: set up again to authenticate attributes set since
            if (!this.deferredSetup) {
                try {
                    setupEncryption(contentAlgorithm, contentKey, null, encryptedContentInfo_, -1L);
                } catch (NoSuchAlgorithmException ex) {
                    throw new CMSException(ex.toString());
                }
            }
            RecipientInfo[] recipientInfos = this.getRecipientInfos();
            for (int i = 0; i < recipientInfos.length; i++) {
                recipientInfos[i].encryptKey(contentKey);
            }
            keysPending = false;
        }
        // wrapped in a ContentInfo, as SMimeEncrypted and SMimeCompressedData write theirs
        SEQUENCE contentInfo = new SEQUENCE(true);
        contentInfo.addComponent(getContentType());
        CON_SPEC content = new CON_SPEC(0, super.toASN1Object(blockSize));
        content.setIndefiniteLength(true);
        contentInfo.addComponent(content);
        return contentInfo;
    }

    /**
     * Default block size is 2048.
     */
    public void writeTo(OutputStream os) throws IOException {
        writeTo(os, 2048);
    }

    /**
     * The block size is set before encoding; a CMSException becomes an IOException with its text
     * only.
     */
    public void writeTo(OutputStream os, int blockSize) throws IOException {
        this.setBlockSize(blockSize);
        try {
            DerCoder.encodeTo(this.toASN1Object(), os);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }
}

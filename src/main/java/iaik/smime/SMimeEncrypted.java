package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SubjectKeyID;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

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
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/**
 * Enveloped data that is always encoded wrapped in a ContentInfo. It keeps its own content
 * algorithm and the cipher parameters captured at key setup, so that initCipher can set the cipher
 * up again with the same values.
 */
public class SMimeEncrypted extends EnvelopedDataStream {

    /**
     * The content AlogrithmID.
     */
    private AlgorithmID contentAlgorithm;

    /**
     * The AlgorithmParameters.
     */
    private AlgorithmParameters cipherParams;

    /**
     * Create a new empty {@code SMimeEncrypted}.
     */
    SMimeEncrypted() {
        // nothing to do
    }

    /**
     * Reads the S/MIME enveloped data object <em>encrypted</em> from the given InputStream or
     * subclass thereof.
     *
     * @param input
     *            the InputStream to read from.
     * @exception IOException
     *                if an error occurs during decoding encrypted.
     */
    public SMimeEncrypted(InputStream input) throws IOException {
        // Any CMSException is turned into an IOException carrying only its message text; the
        // original exception is not attached as the cause.
        this();
        try {
            decode(input);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Create a new {@code SMimeEncrypted} for the given content. The supplied
     * contentEncryptionAlgorithm determines the encryption algorithm for the content.
     *
     * @param contentStream
     *            the content stream to be encrypted.
     * @param contentEncryptionAlgorithm
     *            the content encryption algorithm to use.
     * @param preferredAES_KeySize
     *            the preferred AES key size in bits to be used. This is only consulted, if
     *            contentEncryptionAlgorithm has a value of AES. If you are not interested in AES,
     *            just pass in 0 for this value.
     * @exception NoSuchAlgorithmException
     *                if the content encryption algorithm is unknown.
     * @see #addRecipient(X509Certificate, AlgorithmID, AlgorithmID, int)
     */
    public SMimeEncrypted(InputStream contentStream,
        AlgorithmID contentEncryptionAlgorithm, int preferredAES_KeySize)
            throws NoSuchAlgorithmException {
        super(contentStream, contentEncryptionAlgorithm, preferredAES_KeySize);
    }

    /**
     * This method is a helper to build a KeyAgreeRecipientInfo. We must search through all possible
     * KeyAgreeRecipientInfos to find a proper one to add the new recipient!
     *
     * @param recipients
     *            the recipient info container
     * @param originatorChain
     *            the chain of certificates for the originator.
     * @param originatorPrivateKey
     *            the originators private key matching the originatorCertificate.
     * @param recipientCertificate
     *            the X509Certificate of the recipient to send the symmetric key in the
     *            KeyAgreeRecipientInfo to.
     * @param keyEncryptionAlgorithm
     *            the algorithm to be used for key encryption.
     * @param keyWrapAlgorithm
     *            the algorithm to be used for key wrap.
     * @param preferredAES_KeySize
     *            the preferred AES key size in bits to be used. This is only consulted, if
     *            keyWrapAlgorithm has a value of AES. If you are not interested in AES, just pass
     *            in 0 for this value.
     * @exception SMimeException
     *                if the originator parameters are inconsistent or the recipient cannot be
     *                added.
     * @return the KeyPair of the recipient that was used to build the new KeyAgreeRecipientInfo.
     */
    static KeyPair addKeyAgreeRecipient(EnvelopedDataAccess recipients,
        X509Certificate[] originatorChain, PrivateKey originatorPrivateKey,
        X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm,
        AlgorithmID keyWrapAlgorithm, int preferredAES_KeySize) throws SMimeException {
        // Reuses an existing KeyAgreeRecipientInfo when it has the same originator and the same
        // key encryption and key wrap algorithms. Otherwise a new one is created. The originator
        // chain and private key must either both be given or both be null.
        KeyAgreeRecipientInfo keyAgreeRecipientInfo = null;
        X509Certificate originatorCertificate = null;
        RecipientInfo recipientInfo;
        KeyIdentifier originator;
        KeyPair recipientKeyPair = null;

        // check if we have an originator
        if (originatorChain != null) {
            if (originatorPrivateKey == null) {
                throw new SMimeException(
                    "originatorPrivateKey must not be null if originatorCertificate is given!");
            }

            // all originators share the same OriginatorInfo independent of the algorithms
            OriginatorInfo originatorInfo = recipients.getOriginatorInfo();
            if (originatorInfo != null) {
                if (originatorInfo.containsCertificates()) {
                    // The chain must equal the stored one element by element and in the same
                    // order. An existing OriginatorInfo without certificates is accepted as it is
                    // and is not updated.
                    if (!Arrays.equals(originatorChain, originatorInfo.getCertificates())) {
                        throw new SMimeException(
                            "Cannot add originator since originator with different certificates is already present!");
                    }

                }
            } else {
                originatorInfo = new OriginatorInfo();
                originatorInfo.setCertificates(originatorChain);
                recipients.setOriginatorInfo(originatorInfo);
            }
            // The first chain element is the originator's own certificate. An empty array throws
            // ArrayIndexOutOfBoundsException here, after the OriginatorInfo may already have been
            // stored.
            originatorCertificate = originatorChain[0];
        } else {
            if (originatorPrivateKey != null) {
                throw new SMimeException(
                    "originatorCertificate must not be null if originatorPrivateKey is given!");
            }
        }

        // search already present KeyAgreeRecipientInfos for a matching one!
        RecipientInfo[] recipientInfos = recipients.getRecipientInfos();
        for (int index = 0; index < recipientInfos.length; index++) {

            recipientInfo = recipientInfos[index];
            if (recipientInfo.getRecipientInfoType() != RecipientInfo.KEY_AGREEMENT) {
                continue;
            }

            try {

                // We found a KeyAgreeRecipientInfo. Check if it has the same originator.
                KeyAgreeRecipientInfo existingInfo = (KeyAgreeRecipientInfo) recipientInfo;

                // With no originator certificate the originator is not compared, so any
                // KeyAgreeRecipientInfo with matching algorithms qualifies.
                if (originatorCertificate != null) {

                    originator = existingInfo.getOriginator();
                    // If the KeyAgreeRecrpientInfo has different originatorIdentifierOrKey
                    // -> search further for a matching KeyAgreeRecipientInfo
                    if (originator == null) {
                        continue;
                    }

                    try {
                        // The identifier is rebuilt with the stored entry's own key id type, so
                        // equals compares identifiers of the same kind. A failure to build it
                        // counts as no match.
                        if (!createOriginatorIdentifier(originatorCertificate,
                            originator.getKeyIdType()).equals(originator)) {
                            continue;
                        }
                    } catch (Exception ex) {
                        continue;
                    }
                }

                // even if the originator matches, we have to check if we have the keyEncryption and
                // keyWrap algorithms
                if (!existingInfo.getKeyEncryptionAlgorithm().equals(
                    keyEncryptionAlgorithm)
                        || !existingInfo.getKeyWrapAlgorithm().equals(keyWrapAlgorithm)) {
                    continue;
                }

                // we found a KeyAgreeRecipientInfo that meets our needs for the recipient!
                // the recipient is identified by issuer and serial number
                recipientKeyPair = existingInfo.addRecipient(recipientCertificate, KeyIdentifier.ISSUER_AND_SERIALNUMBER);
                break;
            } catch (Exception ex) {
                // ignore
            }
        }

        if (recipientKeyPair == null) {
            // we found no matching KeyAgreeRecipientInfo -> create a new one!
            if (originatorCertificate == null) {
                keyAgreeRecipientInfo = new KeyAgreeRecipientInfo(keyEncryptionAlgorithm,
                    keyWrapAlgorithm, preferredAES_KeySize);
            } else {
                try {
                    // the originator is identified by issuer and serial number
                    keyAgreeRecipientInfo = new KeyAgreeRecipientInfo(originatorCertificate,
                        originatorPrivateKey, KeyIdentifier.ISSUER_AND_SERIALNUMBER, keyEncryptionAlgorithm,
                        keyWrapAlgorithm, preferredAES_KeySize, null);
                } catch (X509ExtensionException ex) {
                    throw new SMimeException("Cannot create KeyAgreeRecipientInfo: " + ex.toString());
                }
            }

            try {
                // the recipient is identified by issuer and serial number
                recipientKeyPair = keyAgreeRecipientInfo.addRecipient(recipientCertificate, KeyIdentifier.ISSUER_AND_SERIALNUMBER);
            } catch (X509ExtensionException ex) {
                // This is an unchecked InternalErrorException, so callers that catch only
                // SMimeException will not see it.
                throw new InternalErrorException("Error creating KeyAgreeRecipientInfo: "
                        + ex.toString(), ex);
            } catch (InvalidKeyException ex) {
                throw new SMimeException("Cannot add recipient: " + ex.toString());
            }

            // The new info is stored only after the recipient was added to it successfully. An
            // OriginatorInfo stored above stays in place even if this point is never reached.
            recipients.addRecipientInfo(keyAgreeRecipientInfo);
        }

        return recipientKeyPair;
    }

    /**
     * Adds a KeyTransRecipientInfo to this EnvelopedDataStream, that identifies the recipient
     * by the given certificate.
     *
     * @param recipientCertificate
     *            the X.509 Certificate of the recipient to which the symmetric key is to be sent
     *            to.
     * @param keyTransportAlgorithm
     *            the algorithm to be used to encrypt the random symmetric key.
     */
    public void addRecipient(X509Certificate recipientCertificate, AlgorithmID keyTransportAlgorithm) {
        addRecipientInfo(new KeyTransRecipientInfo(recipientCertificate, keyTransportAlgorithm));
    }

    /**
     * Adds a recipient using key agreement without an originator certificate.
     *
     * @param recipientCertificate
     *            the recipient's X.509 Certificate.
     * @param keyEncryptionAlgorithm
     *            the algorithm to be used for encrypting the random symmetric key.
     * @param keyWrapAlgorithm
     *            the algorithm to be used for wrapping the random symmetric key.
     * @param preferredAES_KeySize
     *            the preferred AES key size in bits to be used.
     * @return the KeyPair that was generated for the new recipient
     * @exception SMimeException
     *                if the recipient cannot be added.
     */
    public KeyPair addRecipient(X509Certificate recipientCertificate,
        AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, int preferredAES_KeySize)
            throws SMimeException {
        // Passing no originator means this matches any existing KeyAgreeRecipientInfo that uses
        // the same algorithms.
        return addRecipient(null, null, recipientCertificate, keyEncryptionAlgorithm,
            keyWrapAlgorithm, preferredAES_KeySize);
    }

    /**
     * Adds a recipient using key agreement. This method should only be used if key
     * agreement is intended, otherwise use
     * {@link SMimeEncrypted#addRecipient(X509Certificate, AlgorithmID)}.
     *
     * @param originatorCertificate
     *            the originator's X.509 Certificate chain. This certificate is used by the recipient
     *            to compute the shared secret using the corresponding originatorPrivateKey and the
     *            recipient's public key.
     * @param originatorPrivateKey
     *            the originator's private key to compute the shared secret together with the
     *            recipient's key.
     * @param recipientCertificate
     *            the recipient's X.509 Certificate.
     * @param keyEncryptionAlgorithm
     *            the algorithm to be used for encrypting the random symmetric key.
     * @param keyWrapAlgorithm
     *            the algorithm to be used for wrapping the random symmetric key.
     * @param preferredAES_KeySize
     *            the preferred AES key size in bits to be used. This is only consulted, if
     *            keyWrapAlgorithm has a value of AES. If you are not interested in AES, just pass
     *            in 0 for this value.
     * @return the KeyPair that was generated for the new recipient
     * @exception SMimeException
     *                if the recipient cannot be added.
     * @see SMimeEncrypted#addRecipient(X509Certificate, AlgorithmID)
     */
    public KeyPair addRecipient(X509Certificate[] originatorCertificate,
        PrivateKey originatorPrivateKey, X509Certificate recipientCertificate,
        AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, int preferredAES_KeySize)
            throws SMimeException {

        return addKeyAgreeRecipient(new EnvelopedDataAccessor(this),
            originatorCertificate, originatorPrivateKey, recipientCertificate,
            keyEncryptionAlgorithm, keyWrapAlgorithm, preferredAES_KeySize);
    }

    /**
     * Decrypts the CEK (content encryption key) of the recipient at the given index with the
     * given key and initializes the internal cipher with it.
     *
     * @param decryptionKey
     *            the key used to decrypt the CEK.
     * @param recipientInfoIndex
     *            the index of the RecipientInfo within this enveloped data structure.
     * @exception SMimeException
     *                if decrypting the CEK or setting up the symmetric decryption cipher fails.
     * @exception InvalidKeyException
     *                if the key is invalid.
     * @return the content encryption key used to setup the content cipher.
     * @see #getRecipientInfoIndex(X509Certificate)
     */
    public SecretKey decryptSymmetricKey(Key decryptionKey, int recipientInfoIndex)
            throws SMimeException, InvalidKeyException {
        // InvalidKeyException is passed through unchanged so callers can tell a wrong key apart
        // from other failures. Every other failure becomes an SMimeException that keeps only the
        // message text.
        try {
            return super.setupCipher(decryptionKey, recipientInfoIndex);
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SMimeException("Key/content decryption error: " + ex.toString());
        }
    }

    /**
     * Decrypts the CEK (content encryption key) of the recipient identified by the given key
     * identifier with the given key and initializes the internal cipher with it.
     *
     * @param decryptionKey
     *            the key used to decrypt the CEK.
     * @param keyIdentifier
     *            the identifier of the recipient.
     * @exception SMimeException
     *                if decrypting the CEK or setting up the symmetric decryption cipher fails.
     * @exception InvalidKeyException
     *                if the key is invalid.
     * @return the content encryption key used to setup the content cipher.
     */
    public SecretKey decryptSymmetricKey(Key decryptionKey, KeyIdentifier keyIdentifier)
            throws SMimeException, InvalidKeyException {
        // Same exception mapping as the index-based variant.
        try {
            return super.setupCipher(decryptionKey, keyIdentifier);
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SMimeException("Key/content decryption error: " + ex.toString());
        }
    }

    /**
     * Decrypts the CEK (content encryption key) of the recipient with the given certificate
     * with the given key and initializes the internal cipher with it.
     *
     * @param decryptionKey
     *            the key used to decrypt the CEK.
     * @param recipient
     *            the certificate of the recipient belonging to the decryptionKey.
     * @exception SMimeException
     *                if decrypting the CEK or setting up the symmetric decryption cipher fails.
     * @exception InvalidKeyException
     *                if the key is invalid.
     * @return the content encryption key used to setup the content cipher.
     */
    public SecretKey decryptSymmetricKey(Key decryptionKey, X509Certificate recipient)
            throws SMimeException, InvalidKeyException {
        // Same exception mapping as the index-based variant.
        try {
            return super.setupCipher(decryptionKey, recipient);
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SMimeException("Key/content decryption error: " + ex.toString());
        }
    }

    /**
     * Gets the Algorithm ID of the encryption algorithm used to encrypt the content.
     *
     * @return the AlgorithmID of the encryption algorithm used for encrypting the content.
     */
    public AlgorithmID getEncryptionAlgorithm() {
        // This throws NullPointerException until the content info has been decoded or set up.
        return encryptedContentInfo_.getContentEncryptionAlgorithm();
    }

    /**
     * Creates the OriginatorIdentifier for one of all possible types from the given
     * X509Certificate.
     *
     * @param originatorCertificate
     *            the X509Certificate containing the information to create the OriginatorIdentifier.
     * @exception X509ExtensionException
     *                if the creation of the identifier fails.
     * @param type
     *            the type of the originator: 0 for issuer and serial number, 1 for subject key
     *            identifier.
     * @return the OriginatorIdentifier for the given X509Certificate.
     */
    static CertificateIdentifier createOriginatorIdentifier(X509Certificate originatorCertificate,
        int type) throws X509ExtensionException {
        // Type 0 gives IssuerAndSerialNumber and type 1 gives SubjectKeyID. Any other type throws
        // IllegalArgumentException, which the lookup in addKeyAgreeRecipient treats as no match.
        CertificateIdentifier originatorIdentifier;
        if (type == KeyIdentifier.ISSUER_AND_SERIALNUMBER) {
            originatorIdentifier = new IssuerAndSerialNumber(originatorCertificate);
        } else if (type == KeyIdentifier.SUBJECT_KEY_ID) {
            originatorIdentifier = new SubjectKeyID(originatorCertificate);
        } else {
            throw new IllegalArgumentException(
                "Invalid originator identifier. Expected IssuerAndSerialNumber or SubjectKeyIdenfifier!");
        }
        return originatorIdentifier;
    }

    /**
     * Gets the index of the {@code RecipientInfo} for the recipient with the given
     * {@code recipient}.
     *
     * @param recipient
     *            the recipient to look for in the RecipientInfos.
     * @return the index of the RecipientInfo that contains the given recipient or -1 if no
     *         matching recipient was found.
     */
    public int getRecipientInfoIndex(X509Certificate recipient) {
        // The index counts every RecipientInfo of any type in enumeration order, so it can be
        // passed straight to decryptSymmetricKey(Key, int). If the third entry matches, the result
        // is 2. The first match wins.
        int recipientInfoIndex = -1;
        for (Enumeration recipientInfos = recipientInfos_.elements(); recipientInfos
                .hasMoreElements();) {
            recipientInfoIndex++;
            RecipientInfo recipientInfo = (RecipientInfo) recipientInfos.nextElement();
            if (recipientInfo.isRecipientInfoFor(recipient) != null) {
                return recipientInfoIndex;
            }
        }
        // This is also returned when there are no RecipientInfos at all.
        return -1;
    }

    /**
     * Initializes the symmetric cipher used to encrypt/decrypt the content.
     *
     * @exception NoSuchAlgorithmException
     *                if the cipher cannot be initialized with the key or parameters
     */
    void initCipher() throws NoSuchAlgorithmException {
        // This does nothing while keyChanged_ is true, which setupWithKey sets.
        if (!keyChanged_) {
            if (symmetricKey_ == null) {
                throw new NullPointerException("Cannot init cipher: Missing content encryption key!");
            }
            if (contentAlgorithm == null) {
                throw new NullPointerException(
                    "Cannot init cipher: Missing content encryption algorithm id!");
            }
            if (encryptedContentInfo_ == null) {
                throw new NullPointerException("Cannot init cipher: Missing encrypted content info!");
            }
            try {
                // Reuses the cipherParams captured in setupWithKey rather than letting the cipher
                // generate new ones.
                encryptedContentInfo_.setupCipher(contentAlgorithm, symmetricKey_, cipherParams);
            } catch (InvalidKeyException e) {
                // Key and parameter failures are both reported as NoSuchAlgorithmException, which
                // is the only checked exception this method declares.
                throw new NoSuchAlgorithmException(
                    "Cannot init cipher with generated cek: " + e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                throw new NoSuchAlgorithmException(
                    "Cannot init cipher with no parameters: " + e.toString());
            }
        }
    }

    /**
     * Setup the content encryption algorithm, key and security provider to use.
     *
     * @param encryptionAlgorithm
     *            encryption algorithm identifier.
     * @param preferredAES_KeySize
     *            preferred AES key size in bits.
     * @param provider
     *            security provider to use.
     * @exception NoSuchAlgorithmException
     *                if the requested encryption algorithm is not known or cannot be initialized.
     */
    void setupWithNewKey(AlgorithmID encryptionAlgorithm, int preferredAES_KeySize,
        SecurityProvider provider) throws NoSuchAlgorithmException {
        // The provider is stored as given, even when it is null. The default provider is used only
        // for generating the key.
        securityProvider_ = provider;

        SecurityProvider usedSecurityProvider = securityProvider_;
        if (usedSecurityProvider == null) {
            usedSecurityProvider = SecurityProvider.getSecurityProvider();
        }

        contentAlgorithm = encryptionAlgorithm;
        // preferredAES_KeySize matters only when the algorithm is AES.
        symmetricKey_ = usedSecurityProvider.generateKey(encryptionAlgorithm, preferredAES_KeySize);
        // This passes the caller's provider, which may be null, rather than the fallback chosen
        // above.
        setupWithKey(encryptionAlgorithm, symmetricKey_, provider);
    }

    /**
     * Setup the content encryption algorithm, the given key and security provider to use.
     *
     * @param encryptionAlgorithm
     *            encryption algorithm identifier.
     * @param secretKey
     *            the secret content encryption key.
     * @param provider
     *            security provider to use.
     * @exception NoSuchAlgorithmException
     *                if the requested encryption algorithm is not known or cannot be initialized.
     */
    void setupWithKey(AlgorithmID encryptionAlgorithm, SecretKey secretKey,
        SecurityProvider provider) throws NoSuchAlgorithmException {
        securityProvider_ = provider;

        contentAlgorithm = encryptionAlgorithm;
        symmetricKey_ = secretKey;
        keyChanged_ = true;

        // Any previous content info is replaced. The content type is fixed to id-data and no
        // content stream is attached.
        encryptedContentInfo_ = new PlainContentInfo(ObjectID.cms_data, null);
        encryptedContentInfo_.setSecurityProvider(securityProvider_);

        // Create the cipher instance and keep its AlgorithmParameters.
        try {
            // A null parameter spec lets the cipher create its own parameters.
            encryptedContentInfo_.setupCipher(encryptionAlgorithm, symmetricKey_,
                (AlgorithmParameterSpec) null);
            // The generated parameters are kept so that initCipher reuses them instead of creating
            // fresh ones.
            cipherParams = ((PlainContentInfo) encryptedContentInfo_).getCipher()
                    .getParameters();
        } catch (InvalidKeyException e) {
            throw new NoSuchAlgorithmException(
                "Cannot init cipher with generated cek: " + e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            throw new NoSuchAlgorithmException(
                "Cannot init cipher with no parameters: " + e.toString());
        }
    }

    /**
     * Returns this EnvelopedData object wrapped in a ContentInfo as ASN1Object.
     *
     * @param blockSize
     *            the input block size to use for this encoding.
     * @exception CMSException
     *                if the encoding fails.
     */
    public ASN1Object toASN1Object(int blockSize) throws CMSException {
        this.blockSize_ = blockSize;
        // A positive block size selects indefinite-length encoding for both the outer SEQUENCE and
        // the [0] wrapper. Zero or a negative size gives definite length.
        final boolean indefinite = (blockSize_ > 0);
        SEQUENCE sequence = new SEQUENCE(indefinite);
        // ContentInfo layout: the content type OID first, then the content under tag [0].
        sequence.addComponent(getContentType());

        ASN1Object envelopedData = super.toASN1Object(blockSize_);

        CON_SPEC content = new CON_SPEC(0, envelopedData);
        content.setIndefiniteLength(indefinite);
        sequence.addComponent(content);

        return sequence;
    }

    /**
     * Writes this EnvelopedData Object to an OutputStream in DER format in blocks of 2048 bytes.
     *
     * @param out
     *            the OutputStream to write the data to.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeTo(OutputStream out) throws IOException {
        // 2048 is the default block size, which gives indefinite-length encoding.
        writeTo(out, 2048);
    }

    /**
     * Writes this EnvelopedData Object to an OutputStream in DER format in blocks of blockSize
     * bytes.
     *
     * @param out
     *            the OutputStream to write the data to.
     * @param blockSize
     *            the input block size to use for this encoding.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeTo(OutputStream out, int blockSize) throws IOException {
        // The size is stored before encoding because toASN1Object() takes no size argument.
        this.blockSize_ = blockSize;
        try {
            DerCoder.encodeTo(toASN1Object(), out);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }

}

/*
 * Declares the operations on enveloped data that an encrypted S/MIME content needs: adding
 * recipients, choosing the content cipher, recovering the content-encryption key, and reading or
 * writing the content stream.
 */
package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * The enveloped data behind an EncryptedContent: recipients, content cipher and the content
 * stream.
 */
interface EncryptionState {

    void addRecipient(RecipientInfo recipientInfo);

    void addRecipient(X509Certificate recipientCert, AlgorithmID keyEncAlgorithm);

    /**
     * The key-agreement overloads return a KeyPair; this one takes no originator key, while the
     * next one takes the originator's chain and private key explicitly.
     */
    KeyPair addRecipient(X509Certificate recipientCert, AlgorithmID keyAgreeAlgorithm,
        AlgorithmID keyEncAlgorithm, int keySize) throws SMimeException;

    KeyPair addRecipient(X509Certificate[] originatorChain, PrivateKey originatorPrivateKey, X509Certificate recipientCert,
        AlgorithmID keyAgreeAlgorithm, AlgorithmID keyEncAlgorithm, int keySize) throws SMimeException;

    /**
     * There are three ways to pick the recipient whose encrypted key is unwrapped with the given
     * key: by position in the recipient list, by key identifier or by certificate.
     */
    SecretKey decryptSymmetricKey(Key key, int index) throws SMimeException, InvalidKeyException;

    SecretKey decryptSymmetricKey(Key key, KeyIdentifier id) throws SMimeException, InvalidKeyException;

    SecretKey decryptSymmetricKey(Key key, X509Certificate id) throws SMimeException, InvalidKeyException;

    InputStream getContentStream();

    EncryptedContentInfoStream getEncryptedContentInfoStream();

    OriginatorInfo getOriginatorInfo();

    /**
     * This gives an int position for a certificate, the same kind of index that
     * decryptSymmetricKey(Key, int) takes.
     */
    int getRecipientInfoIndex(X509Certificate cert);

    RecipientInfo[] getRecipientInfos();

    /**
     * The content cipher is chosen either with only a key size or with a given SecretKey.
     */
    void setEncryptionAlgorithm(AlgorithmID contentEncAlg, int keySize, SecurityProvider provider)
        throws NoSuchAlgorithmException;

    void setEncryptionAlgorithm(AlgorithmID contentEncAlg, SecretKey key, SecurityProvider provider)
        throws NoSuchAlgorithmException;

    void setOriginatorInfo(OriginatorInfo originatorInfo);

    void setRecipients(RecipientInfo[] recipientInfos);

    void setupCipher(Key key) throws CMSException, NoSuchAlgorithmException, InvalidKeyException;

    void prepareEncryption() throws NoSuchAlgorithmException;

    void setInputStream(InputStream is);

    /**
     * The blockSize argument is passed to the implementation together with the target stream.
     */
    void writeTo(OutputStream os, int blockSize) throws IOException;
}

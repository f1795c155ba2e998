/*
 * Declares the operations used to build or open an enveloped message: adding recipients,
 * recovering the content-encryption key for one recipient, reading and replacing the recipient
 * list, originator info and content stream, preparing the cipher, and writing the result.
 * EnvelopedDataAccessor implements it by forwarding each call to an SMimeEncrypted. The interface
 * itself holds no state and sets no call order.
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

interface EnvelopedDataAccess {

    void addRecipient(X509Certificate recipientCertificate, AlgorithmID keyTransportAlgorithm);

    /**
     * Agreement-style recipient: the key encryption and key wrap algorithms and key size are given
     * separately, and a KeyPair comes back.
     */
    KeyPair addRecipient(X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, int keysize)
            throws SMimeException;

    /**
     * Same as the previous overload, with the originator's certificate chain and private key also
     * given.
     */
    KeyPair addRecipient(X509Certificate[] originatorChain, PrivateKey originatorPrivateKey,
                         X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm,
                         AlgorithmID keyWrapAlgorithm, int keysize) throws SMimeException;

    void addRecipientInfo(RecipientInfo recipientInfo);

    /**
     * The three decryptSymmetricKey overloads find the recipient entry in different ways: by its
     * index in the recipient infos, by a KeyIdentifier, or by the recipient's certificate.
     */
    SecretKey decryptSymmetricKey(Key key, int recipientInfoIndex)
            throws SMimeException, InvalidKeyException;

    SecretKey decryptSymmetricKey(Key key, KeyIdentifier keyIdentifier)
            throws SMimeException, InvalidKeyException;

    SecretKey decryptSymmetricKey(Key key, X509Certificate recipientCertificate)
            throws SMimeException, InvalidKeyException;

    EncryptedContentInfoStream getEncryptedContentInfo();

    InputStream getInputStream();

    OriginatorInfo getOriginatorInfo();

    int getRecipientInfoIndex(X509Certificate recipientCertificate);

    RecipientInfo[] getRecipientInfos();

    void setInputStream(InputStream inputStream);

    void setOriginatorInfo(OriginatorInfo originatorInfo);

    void setRecipientInfos(RecipientInfo[] recipientInfos);

    /**
     * EnvelopedDataAccessor maps this to SMimeEncrypted.initCipher() with no arguments.
     */
    void prepare() throws NoSuchAlgorithmException;

    /**
     * Sets up the content cipher with a fresh key of the given size; the overload below takes a
     * ready SecretKey instead.
     */
    void initCipher(AlgorithmID algorithmID, int keysize, SecurityProvider securityProvider)
            throws NoSuchAlgorithmException;

    void initCipher(AlgorithmID algorithmID, SecretKey secretKey, SecurityProvider securityProvider)
            throws NoSuchAlgorithmException;

    void setupCipher(Key recipientKey)
            throws CMSException, NoSuchAlgorithmException, InvalidKeyException;

    void writeTo(OutputStream outputStream, int blockSize) throws IOException;

}

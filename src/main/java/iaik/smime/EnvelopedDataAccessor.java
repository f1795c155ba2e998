/*
 * Adapts an SMimeEncrypted to the EnvelopedDataAccess interface so callers can work on enveloped
 * content through that interface. It keeps no state beyond the one SMimeEncrypted it wraps and
 * adds no checks or transformations. Most methods keep their names on the target. The cipher
 * methods are renamed: prepare becomes initCipher(), initCipher with a key size becomes
 * setupWithNewKey, and initCipher with a SecretKey becomes setupWithKey. Any ordering between
 * cipher setup, recipients and writing is therefore whatever SMimeEncrypted requires.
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
 * Delegates every call to one SMimeEncrypted. Calls that SMimeEncrypted exposes go straight to it.
 * The others reach the methods it inherits from EnvelopedDataStream.
 */
class EnvelopedDataAccessor implements EnvelopedDataAccess {

    /**
     * Set only by the constructor and never reassigned here; a null passed in would surface as a
     * NullPointerException on the first forwarded call.
     */
    private SMimeEncrypted encrypted;

    EnvelopedDataAccessor(SMimeEncrypted encrypted) {
        this.encrypted = encrypted;
    }

    public void addRecipient(X509Certificate recipientCertificate, AlgorithmID keyTransportAlgorithm) {
        encrypted.addRecipient(recipientCertificate, keyTransportAlgorithm);
    }

    public KeyPair addRecipient(X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm,
                                int keysize)
            throws SMimeException {
        // Arguments and the returned KeyPair pass through untouched, and an SMimeException from
        // the target propagates as is.
        return encrypted.addRecipient(recipientCertificate, keyEncryptionAlgorithm, keyWrapAlgorithm, keysize);
    }

    public KeyPair addRecipient(X509Certificate[] originatorChain, PrivateKey originatorPrivateKey,
                                X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm,
                                int keysize)
            throws SMimeException {
        return encrypted
                .addRecipient(originatorChain, originatorPrivateKey, recipientCertificate, keyEncryptionAlgorithm, keyWrapAlgorithm, keysize);
    }

    /**
     * Inherited from EnvelopedDataStream, as are the other recipient-info, stream and originator
     * accessors below.
     */
    public void addRecipientInfo(RecipientInfo recipientInfo) {
        encrypted.addRecipientInfo(recipientInfo);
    }

    public SecretKey decryptSymmetricKey(Key key, int recipientInfoIndex)
            throws SMimeException, InvalidKeyException {
        // The index is handed over unchecked; range handling is left to SMimeEncrypted.
        return encrypted.decryptSymmetricKey(key, recipientInfoIndex);
    }

    public SecretKey decryptSymmetricKey(Key key, KeyIdentifier keyIdentifier)
            throws SMimeException, InvalidKeyException {
        return encrypted.decryptSymmetricKey(key, keyIdentifier);
    }

    public SecretKey decryptSymmetricKey(Key key, X509Certificate recipientCertificate)
            throws SMimeException, InvalidKeyException {
        return encrypted.decryptSymmetricKey(key, recipientCertificate);
    }

    public EncryptedContentInfoStream getEncryptedContentInfo() {
        return encrypted.getEncryptedContentInfo();
    }

    public InputStream getInputStream() {
        return encrypted.getInputStream();
    }

    public OriginatorInfo getOriginatorInfo() {
        return encrypted.getOriginatorInfo();
    }

    public int getRecipientInfoIndex(X509Certificate recipientCertificate) {
        // Lets a caller turn a certificate into the index expected by the int overload of
        // decryptSymmetricKey.
        return encrypted.getRecipientInfoIndex(recipientCertificate);
    }

    public RecipientInfo[] getRecipientInfos() {
        return encrypted.getRecipientInfos();
    }

    public void setInputStream(InputStream inputStream) {
        encrypted.setInputStream(inputStream);
    }

    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
        encrypted.setOriginatorInfo(originatorInfo);
    }

    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        encrypted.setRecipientInfos(recipientInfos);
    }

    /**
     * The interface name prepare maps to a different method name here, so a search for callers of
     * initCipher() on SMimeEncrypted should include this method.
     */
    public void prepare() throws NoSuchAlgorithmException {
        encrypted.initCipher();
    }

    public void initCipher(AlgorithmID algorithmID, int keysize, SecurityProvider securityProvider)
            throws NoSuchAlgorithmException {
        // A fresh content-encryption key of keysize is requested; the securityProvider argument is
        // passed on, and its null handling is the target's.
        encrypted.setupWithNewKey(algorithmID, keysize, securityProvider);
    }

    public void initCipher(AlgorithmID algorithmID, SecretKey secretKey, SecurityProvider securityProvider)
            throws NoSuchAlgorithmException {
        // Unlike the overload above, the caller supplies the SecretKey, so the same key can be
        // reused or recorded outside.
        encrypted.setupWithKey(algorithmID, secretKey, securityProvider);
    }

    /**
     * Also inherited from EnvelopedDataStream. The key goes to the stream unchanged.
     */
    public void setupCipher(Key recipientKey)
            throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
        encrypted.setupCipher(recipientKey);
    }

    public void writeTo(OutputStream outputStream, int blockSize) throws IOException {
        // blockSize is passed through as given; no default is applied here.
        encrypted.writeTo(outputStream, blockSize);
    }

}

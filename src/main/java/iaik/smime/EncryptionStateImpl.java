/*
 * Implements EncryptionState by handing each method, with the same arguments and result, to one
 * EnvelopedDataAccess that is fixed at construction. It adds no checks, state or call order of its
 * own, so any required sequence of calls and any failure come from the access object.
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
 * EncryptionState that forwards every call to an EnvelopedDataAccess.
 */
class EncryptionStateImpl implements EncryptionState {

    /**
     * This field is set once by a constructor. AuthEncryptionStateImpl passes its adapter up to a
     * constructor here and also keeps it, so both layers reach the same enveloped data.
     */
    private final EnvelopedDataAccess access;

    /**
     * Wraps the encrypted content in an EnvelopedDataAccessor, so every forwarded call reaches
     * that content.
     */
    EncryptionStateImpl(SMimeEncrypted encrypted) {
        this(new EnvelopedDataAccessor(encrypted));
    }

    EncryptionStateImpl(EnvelopedDataAccess access) {
        this.access = access;
    }

    /**
     * An already built RecipientInfo goes to addRecipientInfo, while the certificate-based
     * overloads below go to addRecipient.
     */
    public void addRecipient(RecipientInfo recipientInfo) {
        access.addRecipientInfo(recipientInfo);
    }

    public void addRecipient(X509Certificate recipientCert, AlgorithmID keyEncAlgorithm) {
        access.addRecipient(recipientCert, keyEncAlgorithm);
    }

    public KeyPair addRecipient(X509Certificate recipientCert, AlgorithmID keyAgreeAlgorithm,
        AlgorithmID keyEncAlgorithm, int keySize) throws SMimeException {
        return access.addRecipient(recipientCert, keyAgreeAlgorithm, keyEncAlgorithm, keySize);
    }

    public KeyPair addRecipient(X509Certificate[] originatorChain, PrivateKey originatorPrivateKey, X509Certificate recipientCert,
        AlgorithmID keyAgreeAlgorithm, AlgorithmID keyEncAlgorithm, int keySize) throws SMimeException {
        return access.addRecipient(originatorChain, originatorPrivateKey, recipientCert, keyAgreeAlgorithm, keyEncAlgorithm, keySize);
    }

    public SecretKey decryptSymmetricKey(Key key, int index) throws SMimeException, InvalidKeyException {
        return access.decryptSymmetricKey(key, index);
    }

    public SecretKey decryptSymmetricKey(Key key, KeyIdentifier id) throws SMimeException, InvalidKeyException {
        return access.decryptSymmetricKey(key, id);
    }

    public SecretKey decryptSymmetricKey(Key key, X509Certificate id) throws SMimeException, InvalidKeyException {
        return access.decryptSymmetricKey(key, id);
    }

    /**
     * getContentStream and setInputStream both reach the access object's input stream; one reads
     * it and the other replaces it.
     */
    public InputStream getContentStream() {
        return access.getInputStream();
    }

    public EncryptedContentInfoStream getEncryptedContentInfoStream() {
        return access.getEncryptedContentInfo();
    }

    public OriginatorInfo getOriginatorInfo() {
        return access.getOriginatorInfo();
    }

    public int getRecipientInfoIndex(X509Certificate cert) {
        return access.getRecipientInfoIndex(cert);
    }

    public RecipientInfo[] getRecipientInfos() {
        return access.getRecipientInfos();
    }

    /**
     * Both setEncryptionAlgorithm overloads become initCipher. This one passes only a key size,
     * and the next one passes the caller's SecretKey.
     */
    public void setEncryptionAlgorithm(AlgorithmID contentEncAlg, int keySize, SecurityProvider provider)
        throws NoSuchAlgorithmException {
        access.initCipher(contentEncAlg, keySize, provider);
    }

    public void setEncryptionAlgorithm(AlgorithmID contentEncAlg, SecretKey key, SecurityProvider provider)
        throws NoSuchAlgorithmException {
        access.initCipher(contentEncAlg, key, provider);
    }

    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
        access.setOriginatorInfo(originatorInfo);
    }

    public void setRecipients(RecipientInfo[] recipientInfos) {
        access.setRecipientInfos(recipientInfos);
    }

    /**
     * Nothing is caught here or in any other method, so exceptions from the access object pass
     * through unchanged.
     */
    public void setupCipher(Key key) throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
        access.setupCipher(key);
    }

    /**
     * prepareEncryption maps to access.prepare, and writeTo passes blockSize along untouched.
     */
    public void prepareEncryption() throws NoSuchAlgorithmException {
        access.prepare();
    }

    public void setInputStream(InputStream is) {
        access.setInputStream(is);
    }

    public void writeTo(OutputStream os, int blockSize) throws IOException {
        access.writeTo(os, blockSize);
    }
}

package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.EnvelopedDataStream;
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
 * The others cast it to EnvelopedDataStream, so they throw ClassCastException when the wrapped
 * object is not an EnvelopedDataStream.
 */
class EnvelopedDataAccessor implements EnvelopedDataAccess {

    private SMimeEncrypted encrypted;

    /**
     * The reference is stored as given, so all calls act on the caller's object. There is no null
     * check, so with null every method throws NullPointerException.
     */
    EnvelopedDataAccessor(SMimeEncrypted encrypted) {
        this.encrypted = encrypted;
    }

    public void addRecipient(X509Certificate x509Certificate, AlgorithmID algorithmID) {
        encrypted.addRecipient(x509Certificate, algorithmID);
    }

    public KeyPair addRecipient(X509Certificate x509Certificate, AlgorithmID algorithmID, AlgorithmID algorithmID1,
                                int keysize)
            throws SMimeException {
        return encrypted.addRecipient(x509Certificate, algorithmID, algorithmID1, keysize);
    }

    public KeyPair addRecipient(X509Certificate[] x509Certificate, PrivateKey privateKey,
                                X509Certificate x509Certificate1, AlgorithmID algorithmID, AlgorithmID algorithmID1,
                                int keysize)
            throws SMimeException {
        return encrypted
                .addRecipient(x509Certificate, privateKey, x509Certificate1, algorithmID, algorithmID1, keysize);
    }

    /**
     * Reached only through the EnvelopedDataStream cast, as are the other recipient-info, stream
     * and originator accessors below.
     */
    public void addRecipientInfo(RecipientInfo recipientInfo) {
        ((EnvelopedDataStream) encrypted).addRecipientInfo(recipientInfo);
    }

    public SecretKey decryptSymmetricKey(Key key, int i)
            throws SMimeException, InvalidKeyException {
        return encrypted.decryptSymmetricKey(key, i);
    }

    public SecretKey decryptSymmetricKey(Key key, KeyIdentifier keyIdentifier)
            throws SMimeException, InvalidKeyException {
        return encrypted.decryptSymmetricKey(key, keyIdentifier);
    }

    public SecretKey decryptSymmetricKey(Key key, X509Certificate x509Certificate)
            throws SMimeException, InvalidKeyException {
        return encrypted.decryptSymmetricKey(key, x509Certificate);
    }

    public EncryptedContentInfoStream getEncryptedContentInfo() {
        return ((EnvelopedDataStream) encrypted).getEncryptedContentInfo();
    }

    public InputStream getInputStream() {
        return ((EnvelopedDataStream) encrypted).getInputStream();
    }

    public OriginatorInfo getOriginatorInfo() {
        return ((EnvelopedDataStream) encrypted).getOriginatorInfo();
    }

    public int getRecipientInfoIndex(X509Certificate x509Certificate) {
        return encrypted.getRecipientInfoIndex(x509Certificate);
    }

    public RecipientInfo[] getRecipientInfos() {
        return ((EnvelopedDataStream) encrypted).getRecipientInfos();
    }

    public void setInputStream(InputStream inputStream) {
        ((EnvelopedDataStream) encrypted).setInputStream(inputStream);
    }

    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
        ((EnvelopedDataStream) encrypted).setOriginatorInfo(originatorInfo);
    }

    public void setRecipientInfos(RecipientInfo[] recipientInfo) {
        ((EnvelopedDataStream) encrypted).setRecipientInfos(recipientInfo);
    }

    public void prepare() throws NoSuchAlgorithmException {
        encrypted.initCipher();
    }

    public void initCipher(AlgorithmID algorithmID, int keysize, SecurityProvider securityProvider)
            throws NoSuchAlgorithmException {
        encrypted.setupWithNewKey(algorithmID, keysize, securityProvider);
    }

    public void initCipher(AlgorithmID algorithmID, SecretKey secretKey, SecurityProvider securityProvider)
            throws NoSuchAlgorithmException {
        encrypted.setupWithKey(algorithmID, secretKey, securityProvider);
    }

    /**
     * Also reached only through the cast. The key goes to the stream unchanged.
     */
    public void setupCipher(Key recipientKey)
            throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
        ((EnvelopedDataStream) encrypted).setupCipher(recipientKey);
    }

    /**
     * The int argument is forwarded unchanged; it is not checked here.
     */
    public void writeTo(OutputStream outputStream, int i) throws IOException {
        encrypted.writeTo(outputStream, i);
    }

}

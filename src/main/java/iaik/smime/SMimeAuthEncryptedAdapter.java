/*
 * Adapts an SMimeAuthEncrypted to the EnvelopedDataAccess interface. Code written against that
 * interface, such as the key-agreement recipient helper in SMimeEncrypted, can then add
 * recipients, set originator info and recover content keys for authenticated-encrypted content.
 * Each method forwards its arguments unchanged to the single wrapped object, returns its result
 * and lets its exceptions pass. No state is kept beyond that reference. Three cipher methods map
 * to differently named targets: prepare goes to initCipher, and the two initCipher overloads go to
 * setupWithNewKey and setupWithKey.
 */
package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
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

class SMimeAuthEncryptedAdapter implements EnvelopedDataAccess {
    /**
     * The only state is this reference. The constructor sets it once and nothing reassigns it, so
     * all calls on one adapter reach the same object. A null here is not rejected, and every later
     * call then throws NullPointerException.
     */
    private SMimeAuthEncrypted encrypted;

    SMimeAuthEncryptedAdapter(SMimeAuthEncrypted encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public void addRecipient(X509Certificate recipientCertificate, AlgorithmID keyTransportAlgorithm) {

        encrypted.addRecipient(recipientCertificate, keyTransportAlgorithm);
    }

    @Override
    public KeyPair addRecipient(X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm,
        AlgorithmID keyWrapAlgorithm, int preferredAES_KeySize) throws SMimeException {
        // Key agreement without an originator certificate; the returned KeyPair comes straight
        // from the wrapped object.
        return encrypted.addRecipient(recipientCertificate, keyEncryptionAlgorithm,
            keyWrapAlgorithm, preferredAES_KeySize);
    }

    @Override
    public KeyPair addRecipient(X509Certificate[] originator, PrivateKey originatorPrivateKey,
        X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm,
        AlgorithmID keyWrapAlgorithm, int preferredAES_KeySize) throws SMimeException {
        return encrypted.addRecipient(originator, originatorPrivateKey, recipientCertificate,
            keyEncryptionAlgorithm, keyWrapAlgorithm, preferredAES_KeySize);
    }

    @Override
    public void addRecipientInfo(RecipientInfo info) {
        encrypted.addRecipientInfo(info);
    }

    /**
     * The three decryptSymmetricKey overloads differ only in how the recipient is picked: by
     * position, by key identifier or by certificate. getRecipientInfoIndex yields the position
     * this first overload expects.
     */
    @Override
    public SecretKey decryptSymmetricKey(Key decryptionKey, int recipientInfoIndex)
        throws SMimeException, InvalidKeyException {
        return encrypted.decryptSymmetricKey(decryptionKey, recipientInfoIndex);
    }

    @Override
    public SecretKey decryptSymmetricKey(Key decryptionKey, KeyIdentifier keyIdentifier)
        throws SMimeException, InvalidKeyException {
        return encrypted.decryptSymmetricKey(decryptionKey, keyIdentifier);
    }

    @Override
    public SecretKey decryptSymmetricKey(Key decryptionKey, X509Certificate recipient)
        throws SMimeException, InvalidKeyException {
        return encrypted.decryptSymmetricKey(decryptionKey, recipient);
    }

    @Override
    public EncryptedContentInfoStream getEncryptedContentInfo() {
        return encrypted.getEncryptedContentInfo();
    }

    @Override
    public InputStream getInputStream() {
        return encrypted.getInputStream();
    }

    @Override
    public OriginatorInfo getOriginatorInfo() {
        return encrypted.getOriginatorInfo();
    }

    @Override
    public int getRecipientInfoIndex(X509Certificate cert) {
        return encrypted.getRecipientInfoIndex(cert);
    }

    @Override
    public RecipientInfo[] getRecipientInfos() {
        return encrypted.getRecipientInfos();
    }

    public void setAuthenticatedAttributes(Attribute[] authAttrs) {
        encrypted.setAuthenticatedAttributes(authAttrs);
    }

    @Override
    public void setInputStream(InputStream in) {
        encrypted.setInputStream(in);
    }

    @Override
    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
        encrypted.setOriginatorInfo(originatorInfo);
    }

    @Override
    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        encrypted.setRecipientInfos(recipientInfos);
    }

    public void setUnauthenticatedAttributes(Attribute[] unauthAttrs) {
        encrypted.setUnauthenticatedAttributes(unauthAttrs);
    }

    /**
     * Forwarded to initCipher rather than to a method of the same name. Because the adapter does
     * the renaming, a change to either name must be mirrored here.
     */
    @Override
    public void prepare() throws NoSuchAlgorithmException {
        encrypted.initCipher();
    }

    /**
     * Generates a fresh content key through setupWithNewKey; preferredAES_KeySize is passed on
     * unchanged.
     */
    @Override
    public void initCipher(AlgorithmID encryptionAlgorithm, int preferredAES_KeySize,
        SecurityProvider provider) throws NoSuchAlgorithmException {
        encrypted.setupWithNewKey(encryptionAlgorithm, preferredAES_KeySize, provider);
    }

    /**
     * Uses a caller-supplied content key through setupWithKey instead of generating one.
     */
    @Override
    public void initCipher(AlgorithmID encryptionAlgorithm, SecretKey secretKey, SecurityProvider provider)
        throws NoSuchAlgorithmException {
        encrypted.setupWithKey(encryptionAlgorithm, secretKey, provider);
    }

    @Override
    public void setupCipher(Key key) throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
        encrypted.setupCipher(key);

    }

    /**
     * blockSize is forwarded as given, and the wrapped object decides how it is used.
     */
    @Override
    public void writeTo(OutputStream out, int blockSize) throws IOException {
        encrypted.writeTo(out, blockSize);

    }

}

package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * The CMS KeyAgreeRecipientInfo: a key encryption key is agreed between the originator's key
 * (a static one from a certificate, or an ephemeral one) and each recipient's key, and wraps the
 * content encryption key (RFC 5652, RFC 5753). The key agreement and key derivation are done by
 * the SecurityProvider.
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

    /**
     * The originator: IssuerAndSerialNumber, SubjectKeyID or OriginatorPublicKey.
     */
    private KeyIdentifier originator_;

    private PublicKey originatorKey_;

    private PrivateKey originatorPrivateKey_;

    private byte[] ukm_;

    private AlgorithmID keyWrapAlgorithm_;

    /**
     * The key encryption key length in bits.
     */
    private int kekLength_;

    /**
     * The RecipientEncryptedKeys.
     */
    private final Vector recipients_ = new Vector();

    private static final class RecipientEncryptedKey {
        CertificateIdentifier rid;
        PublicKey key;
        byte[] encryptedKey;
    }

    /**
     * An originator given by its public key (originatorKey [1]).
     */
    static final class OriginatorPublicKey implements KeyIdentifier {
        final ASN1Object info;

        OriginatorPublicKey(ASN1Object info) {
            this.info = info;
        }

        public int getKeyIdType() {
            return ORIGINATOR_PUBLIC_KEY;
        }
    }

    /**
     * Creates a KeyAgreeRecipientInfo for ephemeral-static key agreement: the originator key pair
     * is generated on the domain parameters of the first recipient's key.
     *
     * @param keyEncAlg the key agreement algorithm (e.g. dhSinglePass_stdDH_sha256kdf_scheme)
     * @param keyWrapAlg the key wrap algorithm
     * @param kekLength the key encryption key length in bits, if the key wrap algorithm does not
     *          fix it
     */
    public KeyAgreeRecipientInfo(AlgorithmID keyEncAlg, AlgorithmID keyWrapAlg, int kekLength) {
        super(KEY_AGREEMENT);
        version_ = 3;
        keyEncryptionAlgorithm_ = keyEncAlg;
        keyWrapAlgorithm_ = keyWrapAlg;
        kekLength_ = kekLength(keyWrapAlg, kekLength);
    }

    /**
     * Creates a KeyAgreeRecipientInfo with the originator's static key from its certificate,
     * identified by IssuerAndSerialNumber (KeyIdentifier.ISSUER_AND_SERIALNUMBER) or SubjectKeyID
     * (KeyIdentifier.SUBJECT_KEY_ID); ukm is the optional user keying material.
     */
    public KeyAgreeRecipientInfo(X509Certificate originatorCertificate, PrivateKey originatorKey,
        int originatorIdType, AlgorithmID keyEncAlg, AlgorithmID keyWrapAlg, int kekLength,
        byte[] ukm) throws X509ExtensionException {
        this(keyEncAlg, keyWrapAlg, kekLength);
        originator_ = originatorIdType == KeyIdentifier.SUBJECT_KEY_ID ? (KeyIdentifier) new SubjectKeyID(
            originatorCertificate) : new IssuerAndSerialNumber(originatorCertificate);
        originatorKey_ = originatorCertificate.getPublicKey();
        originatorPrivateKey_ = originatorKey;
        ukm_ = ukm;
    }

    /**
     * Parses a KeyAgreeRecipientInfo (the SEQUENCE inside the [1] tag).
     */
    KeyAgreeRecipientInfo(ASN1Object obj) throws CodingException {
        super(KEY_AGREEMENT);
        version_ = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
        ASN1Object originator = (ASN1Object) obj.getComponentAt(1).getValue();
        if (originator.isA(ASN.CON_SPEC) && originator.getAsnType().getTag() != 0) {
            ((CON_SPEC) originator).forceImplicitlyTagged(ASN.SEQUENCE);
            originator_ = new OriginatorPublicKey((ASN1Object) originator.getValue());
        } else {
            originator_ = CertificateIdentifierChoice.decode(originator);
        }
        int i = 2;
        if (obj.getComponentAt(i).isA(ASN.CON_SPEC)) {
            ukm_ = (byte[]) ((ASN1Object) obj.getComponentAt(i++).getValue()).getValue();
        }
        keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(i++));
        keyWrapAlgorithm_ = new AlgorithmID(keyEncryptionAlgorithm_.getParameter());
        kekLength_ = kekLength(keyWrapAlgorithm_, 0);
        ASN1Object keys = obj.getComponentAt(i);
        for (int k = 0; k < keys.countComponents(); k++) {
            ASN1Object key = keys.getComponentAt(k);
            RecipientEncryptedKey rek = new RecipientEncryptedKey();
            ASN1Object rid = key.getComponentAt(0);
            if (rid.isA(ASN.CON_SPEC)) {
                ((CON_SPEC) rid).forceImplicitlyTagged(ASN.SEQUENCE);
                rek.rid = new RecipientKeyIdentifier((ASN1Object) rid.getValue());
            } else {
                rek.rid = new IssuerAndSerialNumber(rid);
            }
            rek.encryptedKey = (byte[]) key.getComponentAt(1).getValue();
            recipients_.addElement(rek);
        }
    }

    /**
     * The key encryption key length in bits: fixed by the AES key wrap algorithms.
     */
    private static int kekLength(AlgorithmID keyWrapAlg, int kekLength) {
        String oid = keyWrapAlg.getAlgorithm().getID();
        if (oid.startsWith("2.16.840.1.101.3.4.1.")) {
            return 128 + 64 * (Integer.parseInt(oid.substring(oid.lastIndexOf('.') + 1)) / 20);
        }
        return kekLength > 0 ? kekLength : 192;
    }

    private String kekAlgorithm() {
        return keyWrapAlgorithm_.getAlgorithm().getID().startsWith("2.16.840.1.101.3.4.1.") ? "AES"
            : "DESede";
    }

    /**
     * Returns the originator identifier (type KeyIdentifier.ORIGINATOR_PUBLIC_KEY for an
     * originator given by its public key).
     */
    public KeyIdentifier getOriginator() {
        return originator_;
    }

    public AlgorithmID getKeyWrapAlgorithm() {
        return keyWrapAlgorithm_;
    }

    /**
     * Sets the originator's public key, found by the originator identifier in the OriginatorInfo
     * certificates. The second argument is not used.
     */
    void setOriginatorKey(PublicKey originatorKey, Object unused) {
        originatorKey_ = originatorKey;
    }

    /**
     * Adds a recipient, identified by IssuerAndSerialNumber (KeyIdentifier.ISSUER_AND_SERIALNUMBER)
     * or RecipientKeyIdentifier (KeyIdentifier.RECIPIENT_KEY_IDENTIFIER). Without an originator
     * key an ephemeral key pair is generated on the domain parameters of the recipient's key.
     *
     * @return the originator key pair
     * @exception InvalidKeyException if the recipient's key cannot be used with the originator key
     */
    public KeyPair addRecipient(X509Certificate recipientCertificate, int ridType)
        throws InvalidKeyException, X509ExtensionException {
        PublicKey key = recipientCertificate.getPublicKey();
        if (originatorPrivateKey_ == null) {
            try {
                KeyPair keyPair = provider().generateKeyAgreementKeyPair(keyEncryptionAlgorithm_, key);
                originatorKey_ = keyPair.getPublic();
                originatorPrivateKey_ = keyPair.getPrivate();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
                throw new InvalidKeyException("Cannot create originator key pair: " + ex.toString());
            }
            originator_ = new OriginatorPublicKey(null);
        } else {
            try {
                provider().checkDomainParameters(originatorPrivateKey_, key);
            } catch (IllegalArgumentException ex) {
                throw new InvalidKeyException(ex.getMessage());
            }
        }
        RecipientEncryptedKey rek = new RecipientEncryptedKey();
        rek.rid = ridType == KeyIdentifier.ISSUER_AND_SERIALNUMBER ? (CertificateIdentifier)
            new IssuerAndSerialNumber(recipientCertificate)
            : new RecipientKeyIdentifier(new SubjectKeyID(recipientCertificate));
        rek.key = key;
        recipients_.addElement(rek);
        return new KeyPair(originatorKey_, originatorPrivateKey_);
    }

    public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
        for (int i = 0; i < recipients_.size(); i++) {
            if (((RecipientEncryptedKey) recipients_.elementAt(i)).rid.equals(recipientIdentifier)) {
                return true;
            }
        }
        return false;
    }

    public KeyIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
        for (int i = 0; i < recipients_.size(); i++) {
            CertificateIdentifier rid = ((RecipientEncryptedKey) recipients_.elementAt(i)).rid;
            if (rid.identifiesCert(recipientCertificate)) {
                return rid;
            }
        }
        return null;
    }

    public void encryptKey(SecretKey cek) throws CMSException {
        if (recipients_.isEmpty()) {
            throw new CMSException("No recipients specified.");
        }
        try {
            for (int i = 0; i < recipients_.size(); i++) {
                RecipientEncryptedKey rek = (RecipientEncryptedKey) recipients_.elementAt(i);
                SecretKey kek = provider().createSharedKeyEncryptionKey(keyEncryptionAlgorithm_,
                    originatorPrivateKey_, rek.key, keyWrapAlgorithm_, kekLength_, ukm_, kekAlgorithm());
                rek.encryptedKey = provider().getCipher(keyWrapAlgorithm_, Cipher.WRAP_MODE, kek,
                    (AlgorithmParameterSpec) null).wrap(cek);
            }
        } catch (Exception ex) {
            throw new CMSException("Cannot encrypt content encryption key: " + ex.toString());
        }
    }

    /**
     * Agrees the key encryption key with the recipient's private key and the originator's public
     * key and unwraps the content encryption key of the given recipient (null: of the first
     * recipient whose key it unwraps).
     */
    public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String cekAlgName)
        throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
        if (!(key instanceof PrivateKey)) {
            throw new InvalidKeyException("Key agreement needs a private key!");
        }
        if (originatorKey_ == null && originator_ instanceof OriginatorPublicKey) {
            originatorKey_ = provider().getOriginatorPublicKey(((OriginatorPublicKey) originator_).info);
        }
        if (originatorKey_ == null) {
            throw new CMSException("Originator public key not available!");
        }
        SecretKey kek;
        try {
            kek = provider().createSharedKeyEncryptionKey(keyEncryptionAlgorithm_, (PrivateKey) key,
                originatorKey_, keyWrapAlgorithm_, kekLength_, ukm_, kekAlgorithm());
        } catch (InvalidAlgorithmParameterException ex) {
            throw new CMSException("Cannot create key encryption key: " + ex.toString());
        }
        Exception error = null;
        for (int i = 0; i < recipients_.size(); i++) {
            RecipientEncryptedKey rek = (RecipientEncryptedKey) recipients_.elementAt(i);
            if (recipientIdentifier == null || rek.rid.equals(recipientIdentifier)) {
                try {
                    return (SecretKey) provider().getCipher(keyWrapAlgorithm_, Cipher.UNWRAP_MODE, kek,
                        (AlgorithmParameterSpec) null).unwrap(rek.encryptedKey, keyAlgorithm(cekAlgName),
                        Cipher.SECRET_KEY);
                } catch (Exception ex) {
                    error = ex;
                }
            }
        }
        if (error instanceof InvalidKeyException) {
            throw (InvalidKeyException) error;
        }
        if (error instanceof NoSuchAlgorithmException) {
            throw (NoSuchAlgorithmException) error;
        }
        throw new CMSException(error == null ? "No recipient for the given recipient identifier included!"
            : "Cannot decrypt content encryption key: " + error.toString());
    }

    public ASN1Object toASN1Object() throws CMSException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(version_));
        ASN1Object originator;
        if (originator_ instanceof OriginatorPublicKey) {
            ASN1Object info = ((OriginatorPublicKey) originator_).info;
            originator = new CON_SPEC(1, info != null ? info
                : provider().getASN1OriginatorPublicKey(originatorKey_), true);
        } else {
            originator = new CertificateIdentifierChoice((CertificateIdentifier) originator_).toASN1Object();
        }
        seq.addComponent(new CON_SPEC(0, originator));
        if (ukm_ != null) {
            seq.addComponent(new CON_SPEC(1, new OCTET_STRING(ukm_)));
        }
        AlgorithmID keyEncAlg = (AlgorithmID) keyEncryptionAlgorithm_.clone();
        keyEncAlg.setParameter(keyWrapAlgorithm_.toASN1Object());
        seq.addComponent(keyEncAlg.toASN1Object());
        SEQUENCE keys = new SEQUENCE();
        for (int i = 0; i < recipients_.size(); i++) {
            RecipientEncryptedKey rek = (RecipientEncryptedKey) recipients_.elementAt(i);
            if (rek.encryptedKey == null) {
                throw new CMSException("Content encryption key not encrypted yet!");
            }
            SEQUENCE key = new SEQUENCE();
            key.addComponent(rek.rid instanceof RecipientKeyIdentifier ? new CON_SPEC(0,
                ((RecipientKeyIdentifier) rek.rid).toASN1Object(), true)
                : ((IssuerAndSerialNumber) rek.rid).toASN1Object());
            key.addComponent(new OCTET_STRING(rek.encryptedKey));
            keys.addComponent(key);
        }
        seq.addComponent(keys);
        return seq;
    }
}

/*
 * Holds one recipient's copy of the content encryption key, wrapped with that recipient's public
 * key. It is used in one of two ways. When built from a certificate, it takes the recipient
 * identifier and public key from the certificate, encryptKey wraps the key, and toASN1Object
 * encodes it. When parsed from ASN.1, it takes the version, identifier, algorithm and wrapped key,
 * and decryptKey unwraps that key with the caller's private key. Cipher work goes to the
 * instance's SecurityProvider, or to the default one when none is set. toASN1Object works only
 * once encryptedKey_ exists.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * The CMS KeyTransRecipientInfo: the content encryption key encrypted with the recipient's RSA
 * public key (PKCS#1 v1.5 or RSAES-OAEP).
 */
public class KeyTransRecipientInfo extends RecipientInfo {

    /**
     * The recipient identifier: IssuerAndSerialNumber or SubjectKeyID.
     */
    private CertificateIdentifier rid_;

    /**
     * Set only by the certificate constructors, so a parsed instance has none and encryptKey fails
     * on it.
     */
    private PublicKey recipientKey_;

    /**
     * Filled either by encryptKey or by parsing; decryptKey and toASN1Object both refuse to work
     * while it is null.
     */
    private byte[] encryptedKey_;

    /**
     * Creates a KeyTransRecipientInfo for the recipient with the given certificate, identified
     * by IssuerAndSerialNumber.
     */
    public KeyTransRecipientInfo(X509Certificate recipientCertificate, AlgorithmID keyEncAlg) {
        super(KEY_TRANSPORT);
        rid_ = new IssuerAndSerialNumber(recipientCertificate);
        init(recipientCertificate, keyEncAlg);
    }

    /**
     * Creates a KeyTransRecipientInfo for the recipient with the given certificate, identified by
     * IssuerAndSerialNumber (KeyIdentifier.ISSUER_AND_SERIALNUMBER) or SubjectKeyID
     * (KeyIdentifier.SUBJECT_KEY_ID).
     */
    public KeyTransRecipientInfo(X509Certificate recipientCertificate, int ridType,
        AlgorithmID keyEncAlg) throws X509ExtensionException {
        super(KEY_TRANSPORT);
        // Any ridType other than SUBJECT_KEY_ID falls back to IssuerAndSerialNumber; building a
        // SubjectKeyID from the certificate is what may raise X509ExtensionException.
        rid_ = ridType == KeyIdentifier.SUBJECT_KEY_ID ? (CertificateIdentifier) new SubjectKeyID(
            recipientCertificate) : new IssuerAndSerialNumber(recipientCertificate);
        init(recipientCertificate, keyEncAlg);
    }

    private void init(X509Certificate recipientCertificate, AlgorithmID keyEncAlg) {
        // The version follows the identifier choice: 2 for a subject key identifier, 0 for issuer
        // and serial number.
        version_ = rid_ instanceof SubjectKeyID ? 2 : 0;
        recipientKey_ = recipientCertificate.getPublicKey();
        keyEncryptionAlgorithm_ = keyEncAlg;
    }

    /**
     * Parses a KeyTransRecipientInfo.
     */
    KeyTransRecipientInfo(ASN1Object obj) throws CodingException {
        super(KEY_TRANSPORT);
        // Components are read by position: version, recipient identifier, key encryption
        // algorithm, then the wrapped key octets.
        version_ = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
        rid_ = CertificateIdentifierChoice.decode(obj.getComponentAt(1));
        keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(2));
        encryptedKey_ = (byte[]) obj.getComponentAt(3).getValue();
    }

    public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
        // The match rests entirely on the equals method of the stored identifier's class.
        return rid_.equals(recipientIdentifier);
    }

    public KeyIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
        // Returns the stored identifier itself, so the caller learns which identifier form this
        // entry uses for that certificate.
        return rid_.identifiesCert(recipientCertificate) ? rid_ : null;
    }

    public void encryptKey(SecretKey cek) throws CMSException {
        if (recipientKey_ == null) {
            throw new CMSException("Recipient public key not available!");
        }
        try {
            // With no parameter spec, the provider takes OAEP parameters from the AlgorithmID (or
            // the OAEP defaults); for other algorithms the cipher is initialized without
            // parameters.
            encryptedKey_ = provider().getCipher(keyEncryptionAlgorithm_, Cipher.WRAP_MODE,
                recipientKey_, (AlgorithmParameterSpec) null).wrap(cek);
        } catch (Exception ex) {
            // Every failure, including unsupported algorithms or unsuitable keys, surfaces as a
            // CMSException.
            throw new CMSException("Cannot encrypt content encryption key: " + ex.toString());
        }
    }

    public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String cekAlgName)
        throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
        if (encryptedKey_ == null) {
            throw new CMSException("No encrypted key!");
        }
        try {
            // The unwrapped key gets the algorithm name derived from cekAlgName:
            // "AES/GCM/NoPadding" gives "AES", and null also gives "AES".
            return (SecretKey) provider().getCipher(keyEncryptionAlgorithm_, Cipher.UNWRAP_MODE, key,
                (AlgorithmParameterSpec) null).unwrap(encryptedKey_, keyAlgorithm(cekAlgName),
                Cipher.SECRET_KEY);
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            // These two are rethrown unchanged so callers can tell a wrong key or missing
            // algorithm from a corrupt encoding, which becomes a CMSException below.
            throw ex;
        } catch (Exception ex) {
            throw new CMSException("Cannot decrypt content encryption key: " + ex.toString());
        }
    }

    public ASN1Object toASN1Object() throws CMSException {
        if (encryptedKey_ == null) {
            throw new CMSException("Content encryption key not encrypted yet!");
        }
        SEQUENCE seq = new SEQUENCE();
        // The order matches the parser above: version, identifier CHOICE, algorithm, OCTET STRING.
        seq.addComponent(new INTEGER(version_));
        seq.addComponent(new CertificateIdentifierChoice(rid_).toASN1Object());
        seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
        seq.addComponent(new OCTET_STRING(encryptedKey_));
        return seq;
    }
}

package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The CMS RecipientInfo CHOICE: carries the content encryption key encrypted for one or more
 * recipients.
 */
public abstract class RecipientInfo {

    public static final int KEY_TRANSPORT = 0;

    public static final int KEY_AGREEMENT = 1;

    int version_;

    AlgorithmID keyEncryptionAlgorithm_;

    SecurityProvider securityProvider_;

    private final int type_;

    RecipientInfo(int type) {
        type_ = type;
    }

    /**
     * Returns KEY_TRANSPORT (0) or KEY_AGREEMENT (1).
     */
    public int getRecipientInfoType() {
        return type_;
    }

    public int getVersion() {
        return version_;
    }

    public AlgorithmID getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm_;
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider_;
    }

    public void setSecurityProvider(SecurityProvider provider) {
        securityProvider_ = provider;
    }

    SecurityProvider provider() {
        return securityProvider_ != null ? securityProvider_ : SecurityProvider.getSecurityProvider();
    }

    /**
     * Tells whether this RecipientInfo holds a key for the given recipient identifier.
     */
    public abstract boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier);

    /**
     * Returns the identifier this RecipientInfo uses for the recipient with the given
     * certificate, or null if it holds no key for it.
     */
    public abstract KeyIdentifier isRecipientInfoFor(X509Certificate recipientCertificate);

    /**
     * Encrypts the content encryption key for the recipient(s).
     */
    public abstract void encryptKey(SecretKey cek) throws CMSException;

    /**
     * Decrypts the content encryption key with the recipient's key; recipientIdentifier selects
     * the recipient when this RecipientInfo has several (null: any). cekAlgName names the
     * content encryption algorithm.
     */
    public abstract SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier,
        String cekAlgName) throws CMSException, NoSuchAlgorithmException, InvalidKeyException;

    public abstract ASN1Object toASN1Object() throws CMSException;

    /**
     * Parses the RecipientInfos SET.
     */
    public static RecipientInfo[] parseRecipientInfos(DerInputStream in, SecurityProvider provider)
        throws CMSParsingException, IOException {
        try {
            ASN1Object set = DerCoder.decode(in);
            RecipientInfo[] ris = new RecipientInfo[set.countComponents()];
            for (int i = 0; i < ris.length; i++) {
                ASN1Object ri = set.getComponentAt(i);
                if (!ri.isA(ASN.CON_SPEC)) {
                    ris[i] = new KeyTransRecipientInfo(ri);
                } else if (ri.getAsnType().getTag() == 1) {
                    ((CON_SPEC) ri).forceImplicitlyTagged(ASN.SEQUENCE);
                    ris[i] = new KeyAgreeRecipientInfo((ASN1Object) ri.getValue());
                } else {
                    throw new CMSParsingException("Unsupported RecipientInfo type: "
                        + ri.getAsnType().getTag());
                }
                ris[i].securityProvider_ = provider;
            }
            return ris;
        } catch (CodingException ex) {
            throw new CMSParsingException("Cannot parse RecipientInfos: " + ex.getMessage());
        }
    }

    /**
     * Creates the RecipientInfos SET.
     */
    public static ASN1Object createRecipientInfos(Vector recipientInfos) throws CMSException {
        SET set = new SET();
        for (int i = 0; i < recipientInfos.size(); i++) {
            RecipientInfo ri = (RecipientInfo) recipientInfos.elementAt(i);
            // all but KeyTransRecipientInfo are [n] IMPLICIT tagged
            set.addComponent(ri.type_ == KEY_TRANSPORT ? ri.toASN1Object()
                : new CON_SPEC(ri.type_, ri.toASN1Object(), true));
        }
        return set;
    }

    /**
     * Returns the content encryption key algorithm for a cipher name ("AES/GCM/NoPadding": "AES").
     */
    static String keyAlgorithm(String cekAlgName) {
        if (cekAlgName == null) {
            return "AES";
        }
        String name = cekAlgName.split("/")[0];
        return name.toUpperCase().startsWith("AES") ? "AES" : name.startsWith("DESede") ? "DESede" : name;
    }
}

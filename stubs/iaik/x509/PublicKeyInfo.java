// Stand-in for the outside package iaik.x509: SubjectPublicKeyInfo base of public keys, and the rule that types decoded keys.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public abstract class PublicKeyInfo implements PublicKey {

    /** The algorithm of the key (SubjectPublicKeyInfo.algorithm). */
    protected AlgorithmID public_key_algorithm;

    private transient ASN1Object spki;
    private byte[] encoded;

    protected PublicKeyInfo() {
    }

    /** Decodes a SubjectPublicKeyInfo: sets public_key_algorithm, then calls decode(byte[]) with the key bits. */
    public PublicKeyInfo(ASN1Object obj) throws InvalidKeyException {
        try {
            public_key_algorithm = new AlgorithmID(obj.getComponentAt(0));
            decode((byte[]) obj.getComponentAt(1).getValue());
            encoded = DerCoder.encode(obj);
            spki = obj;
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + ex);
        }
    }

    /** Decodes the key bits (the content of the subjectPublicKey BIT STRING). */
    public abstract void decode(byte[] keyBits) throws InvalidKeyException;

    /** Encodes the key bits (the content of the subjectPublicKey BIT STRING). */
    public abstract byte[] encode();

    /** Builds the SubjectPublicKeyInfo from public_key_algorithm and encode(). */
    public void createPublicKeyInfo() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(public_key_algorithm.toASN1Object());
        seq.addComponent(new BIT_STRING(encode()));
        spki = seq;
        encoded = DerCoder.encode(seq);
    }

    public ASN1Object toASN1Object() {
        return spki;
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return encoded == null ? null : encoded.clone();
    }

    public boolean equals(Object obj) {
        return obj instanceof PublicKey && Arrays.equals(encoded, ((PublicKey) obj).getEncoded());
    }

    public int hashCode() {
        return Arrays.hashCode(encoded);
    }

    /**
     * Decodes a DER SubjectPublicKeyInfo. RSA, RSASSA-PSS, DSA, EC, Ed25519 and Ed448 keys come back
     * as the JDK's keys, every other algorithm (X25519, X448, ...) as a RawPublicKey.
     */
    public static PublicKey getPublicKey(byte[] encoded) throws InvalidKeyException {
        RawPublicKey raw = new RawPublicKey(encoded);
        String jdkName = jdkAlgorithm(raw.public_key_algorithm.getAlgorithm());
        if (jdkName == null) {
            return raw;
        }
        try {
            return KeyFactory.getInstance(jdkName).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException ex) {
            throw new InvalidKeyException("Cannot decode " + jdkName + " public key: " + ex.getMessage());
        }
    }

    /** As getPublicKey(byte[]), for the SubjectPublicKeyInfo ASN1Object. */
    public static PublicKey getPublicKey(ASN1Object obj) throws InvalidKeyException {
        return getPublicKey(DerCoder.encode(obj));
    }

    private static String jdkAlgorithm(ObjectID oid) {
        switch (oid.getID()) {
            case "1.2.840.113549.1.1.1": return "RSA";
            case "1.2.840.113549.1.1.10": return "RSASSA-PSS";
            case "1.2.840.10040.4.1": return "DSA";
            case "1.2.840.10045.2.1": return "EC";
            case "1.3.101.112": return "Ed25519";
            case "1.3.101.113": return "Ed448";
            default: return null;
        }
    }
}

package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

/**
 * The msgSigDigest attribute (RFC 2634): MsgSigDigest ::= OCTET STRING, the digest of the signed attributes of the
 * original SignerInfo a signed receipt is for.
 */
public class MsgSigDigest extends AttributeValue {

    public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.5", "MsgSigDigest");

    private byte[] digest_;

    public MsgSigDigest() {
    }

    public MsgSigDigest(byte[] digest) {
        digest_ = digest;
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    public ASN1Object toASN1Object() {
        return new OCTET_STRING(digest_);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (!obj.isA(ASN.OCTET_STRING)) {
            throw new CodingException("MsgSigDigest must be an OCTET STRING!");
        }
        digest_ = (byte[]) obj.getValue();
    }
}

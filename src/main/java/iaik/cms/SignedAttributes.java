package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * The signed attributes of a SignerInfo ([0] IMPLICIT SET OF Attribute). Parsed ones are encoded
 * (and verified) as they were received until they are changed.
 */
public class SignedAttributes extends CMSAttributes {

    public SignedAttributes() {
    }

    public SignedAttributes(ASN1Object obj) throws CodingException {
        super(obj);
    }

    public SignedAttributes(InputStream in, boolean implicitTagging) throws CodingException, IOException {
        super(in, implicitTagging);
    }

    /**
     * Returns the [0] IMPLICIT component of the SignerInfo.
     */
    ASN1Object toASN1Object(boolean signatureSet) {
        return new CON_SPEC(0, encoded_ != null ? Asn1Helper.fromBytes(encoded_) : toAsn1SET(true), true);
    }

    /**
     * Returns the encoding the signature is calculated on: SET OF, or [0] if implicitlyTagged.
     */
    byte[] getEncoded(boolean implicitlyTagged, boolean signatureSet) {
        byte[] encoded = encoded_ != null ? encoded_.clone() : DerCoder.encode(toAsn1SET(true));
        if (implicitlyTagged) {
            encoded[0] = (byte) 0xa0;
        }
        return encoded;
    }
}

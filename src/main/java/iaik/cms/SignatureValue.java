package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;

import java.io.IOException;
import java.io.InputStream;

/**
 * SignatureValue ::= OCTET STRING
 */
public class SignatureValue {

    private byte[] value_;

    public SignatureValue(byte[] value) {
        value_ = value;
    }

    public SignatureValue(ASN1Object obj) {
        value_ = (byte[]) obj.getValue();
    }

    public SignatureValue(DerInputStream in) throws IOException {
        value_ = in.readOctetStringByteArray();
    }

    /**
     * Reads the value from the stream; the tag is not checked.
     */
    public SignatureValue(InputStream in, boolean implicitTagging) throws IOException, CodingException {
        this(Asn1Helper.read(in));
    }

    /**
     * Clears the encoded form (none is kept).
     */
    void clearEncoded() {
    }

    public byte[] getValue() {
        return value_;
    }

    public ASN1Object toASN1Object() {
        return new OCTET_STRING(value_);
    }
}

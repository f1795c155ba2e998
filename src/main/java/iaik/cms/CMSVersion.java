package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * CMSVersion ::= INTEGER
 */
public class CMSVersion {

    private int version_;

    public CMSVersion(int version) {
        version_ = version;
    }

    public CMSVersion(ASN1Object obj) {
        version_ = ((BigInteger) obj.getValue()).intValue();
    }

    public CMSVersion(DerInputStream in) throws IOException {
        version_ = in.readInteger().intValue();
    }

    /**
     * Reads the version from the stream; the tag (which may be an implicit one of the enclosing
     * structure) is not checked.
     */
    public CMSVersion(InputStream in, boolean implicitTagging) throws IOException, CodingException {
        this(Asn1Helper.read(in));
    }

    public int getVersion() {
        return version_;
    }

    public byte[] getEncoded() {
        return DerCoder.encode(toASN1Object());
    }

    public ASN1Object toASN1Object() {
        return new INTEGER(version_);
    }

    public String toString() {
        return String.valueOf(version_);
    }
}

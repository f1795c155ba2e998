package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;

/**
 * An AlgorithmID that keeps the encoding it was parsed from (until cleared). The constants
 * (ecdsa_With_SHA*, dhSinglePass_*) are inherited from AlgorithmID.
 */
public class CMSAlgorithmID extends AlgorithmID {

    private byte[] encoded_;

    public CMSAlgorithmID(String oid, String name, String implementationName) {
        super(oid, name, implementationName);
    }

    public CMSAlgorithmID(ASN1Object obj) throws CodingException {
        super(obj);
    }

    public CMSAlgorithmID(DerInputStream in) throws IOException {
        super(in);
    }

    /**
     * Reads an algorithm ID from the stream.
     */
    static AlgorithmID read(DerInputStream in) throws IOException {
        return new CMSAlgorithmID(in);
    }

    /**
     * Sets the encoding this ID was read from; it is written again as it is.
     */
    void setEncoded(byte[] encoded) {
        encoded_ = encoded;
    }

    public void clearEncoded() {
        encoded_ = null;
    }

    public ASN1Object toASN1Object() {
        return encoded_ != null ? Asn1Helper.fromBytes(encoded_) : super.toASN1Object();
    }
}

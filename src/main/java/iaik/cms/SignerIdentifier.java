package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * The sid of a SignerInfo: an IssuerAndSerialNumber or a [0] SubjectKeyIdentifier.
 */
public class SignerIdentifier extends CertificateIdentifierChoice {

    public SignerIdentifier(CertificateIdentifier certId) {
        super(certId);
    }

    public SignerIdentifier(ASN1Object obj) throws CodingException {
        super(decode(obj));
    }

    public SignerIdentifier(DerInputStream in) throws IOException, CodingException {
        this(Asn1Helper.read(in));
    }

    /**
     * Reads the identifier from the stream (see {@link #SignerIdentifier(ASN1Object)}).
     */
    public SignerIdentifier(InputStream in, boolean implicitTagging) throws IOException, CodingException {
        this(Asn1Helper.read(in));
    }

    /**
     * Clears the encoded form (none is kept).
     */
    public void clearEncoded() {
    }

    public CertificateIdentifier getCertificateIdentifier() {
        return certId_;
    }

    public boolean equals(Object obj) {
        return obj instanceof SignerIdentifier && certId_.equals(((SignerIdentifier) obj).certId_);
    }

    public int hashCode() {
        return certId_.hashCode();
    }
}

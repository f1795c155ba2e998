package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.x509.X509Certificate;

/**
 * SignerIdentifier ::= CHOICE { issuerAndSerialNumber IssuerAndSerialNumber, subjectKeyIdentifier
 * [0] SubjectKeyIdentifier }: the identifier and its encoding. Base of {@link SignerIdentifier}.
 */
class z {

    CertificateIdentifier certId_;

    z(CertificateIdentifier certId) {
        if (!(certId instanceof IssuerAndSerialNumber) && !(certId instanceof SubjectKeyID)) {
            throw new IllegalArgumentException("SignerIdentifier must be IssuerAndSerialNumber or SubjectKeyID!");
        }
        certId_ = certId;
    }

    z(SignerIdentifier signerIdentifier) {
        this(signerIdentifier.certId_);
    }

    public boolean identifiesCert(X509Certificate cert) {
        return certId_.identifiesCert(cert);
    }

    public ASN1Object toASN1Object() {
        if (certId_ instanceof SubjectKeyID) {
            return new CON_SPEC(0, ((SubjectKeyID) certId_).toASN1Object(), true);
        }
        return ((IssuerAndSerialNumber) certId_).toASN1Object();
    }

    public String toString() {
        return certId_.toString();
    }
}

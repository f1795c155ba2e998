/*
 * Holds one certificate identifier, which must be an IssuerAndSerialNumber or a SubjectKeyID, and
 * maps it to and from the ASN.1 CHOICE. The key identifier form is read and written as an
 * implicitly tagged [0]. Certificate matching and the string form pass straight to the held
 * identifier.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

/**
 * SignerIdentifier ::= CHOICE { issuerAndSerialNumber IssuerAndSerialNumber, subjectKeyIdentifier
 * [0] SubjectKeyIdentifier }: the identifier and its encoding. Base of {@link SignerIdentifier};
 * RecipientIdentifier and the certificate choices of OriginatorIdentifierOrKey are the same CHOICE.
 */
class CertificateIdentifierChoice {

    CertificateIdentifier certId_;

    /**
     * Any other identifier type is rejected here, so the cast in toASN1Object always holds.
     */
    CertificateIdentifierChoice(CertificateIdentifier certId) {
        if (!(certId instanceof IssuerAndSerialNumber) && !(certId instanceof SubjectKeyID)) {
            throw new IllegalArgumentException("SignerIdentifier must be IssuerAndSerialNumber or SubjectKeyID!");
        }
        certId_ = certId;
    }

    /**
     * The copied identifier passes the same type check again.
     */
    CertificateIdentifierChoice(SignerIdentifier signerIdentifier) {
        this(signerIdentifier.certId_);
    }

    /**
     * Any context-specific tag is taken as the [0] key identifier and its contents are re-read as
     * an OCTET STRING; every other element is parsed as IssuerAndSerialNumber.
     */
    static CertificateIdentifier decode(ASN1Object obj) throws CodingException {
        if (obj.isA(ASN.CON_SPEC)) {
            ((CON_SPEC) obj).forceImplicitlyTagged(ASN.OCTET_STRING);
            return new SubjectKeyID((ASN1Object) obj.getValue());
        }
        return new IssuerAndSerialNumber(obj);
    }

    public boolean identifiesCert(X509Certificate cert) {
        return certId_.identifiesCert(cert);
    }

    public ASN1Object toASN1Object() {
        if (certId_ instanceof SubjectKeyID) {
            // true makes the [0] tag replace the OCTET STRING tag (implicit tagging), which is the
            // form that decode expects.
            return new CON_SPEC(0, ((SubjectKeyID) certId_).toASN1Object(), true);
        }
        return ((IssuerAndSerialNumber) certId_).toASN1Object();
    }

    public String toString() {
        return certId_.toString();
    }
}

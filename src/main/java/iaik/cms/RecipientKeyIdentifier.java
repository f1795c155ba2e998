/*
 * Identifies a recipient by subject key identifier only, wrapping a SubjectKeyID for certificate
 * matching, encoding, equality and hashing. Its key identifier type, RECIPIENT_KEY_IDENTIFIER,
 * lets callers tell it apart from a plain SubjectKeyID.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

/**
 * RecipientKeyIdentifier ::= SEQUENCE { subjectKeyIdentifier SubjectKeyIdentifier, date
 * GeneralizedTime OPTIONAL, other OtherKeyAttribute OPTIONAL }. Only the subject key identifier is
 * kept; the optional fields are skipped when decoding.
 */
public class RecipientKeyIdentifier implements CertificateIdentifier {

    private SubjectKeyID subjectKeyID_;

    public RecipientKeyIdentifier(SubjectKeyID subjectKeyID) {
        subjectKeyID_ = subjectKeyID;
    }

    public RecipientKeyIdentifier(ASN1Object obj) {
        // Only the first component is read, so an optional date or other attribute in the input is
        // dropped.
        subjectKeyID_ = new SubjectKeyID(obj.getComponentAt(0));
    }

    public int getKeyIdType() {
        return RECIPIENT_KEY_IDENTIFIER;
    }

    public boolean identifiesCert(X509Certificate cert) {
        return subjectKeyID_.identifiesCert(cert);
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        // The encoding holds just the subject key identifier, because the optional fields are
        // never kept.
        seq.addComponent(subjectKeyID_.toASN1Object());
        return seq;
    }

    public boolean equals(Object obj) {
        return obj instanceof RecipientKeyIdentifier
            && subjectKeyID_.equals(((RecipientKeyIdentifier) obj).subjectKeyID_);
    }

    public int hashCode() {
        // Equal instances wrap equal SubjectKeyIDs and so get equal complemented hashes; the
        // complement keeps the value from equaling the wrapped SubjectKeyID's own hash.
        return ~subjectKeyID_.hashCode();
    }

    public String toString() {
        return "RecipientKeyIdentifier: " + subjectKeyID_;
    }
}

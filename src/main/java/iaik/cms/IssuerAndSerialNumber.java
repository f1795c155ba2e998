/*
 * Identifies a certificate by its issuer name and serial number: built from a certificate or
 * parsed from an ASN.1 SEQUENCE, encoded back into that SEQUENCE, and matched against certificates
 * or other identifiers by both fields.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber }
 */
public class IssuerAndSerialNumber implements CertificateIdentifier {

    private Name issuer_;
    private BigInteger serialNumber_;

    public IssuerAndSerialNumber(X509Certificate cert) {
        // The cast requires the certificate's issuer DN object to be a Name, or a
        // ClassCastException follows.
        issuer_ = (Name) cert.getIssuerDN();
        serialNumber_ = cert.getSerialNumber();
    }

    public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
        issuer_ = new Name(obj.getComponentAt(0));
        // Component 0 must be the issuer and component 1 the INTEGER serial whose value is a
        // BigInteger.
        serialNumber_ = (BigInteger) obj.getComponentAt(1).getValue();
    }

    public int getKeyIdType() {
        return ISSUER_AND_SERIALNUMBER;
    }

    public boolean identifiesCert(X509Certificate cert) {
        // A null certificate gives false instead of an exception.
        return cert != null && serialNumber_.equals(cert.getSerialNumber()) && issuer_.equals(cert.getIssuerDN());
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(issuer_.toASN1Object());
        seq.addComponent(new INTEGER(serialNumber_));
        return seq;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof IssuerAndSerialNumber)) {
            return false;
        }
        IssuerAndSerialNumber other = (IssuerAndSerialNumber) obj;
        return serialNumber_.equals(other.serialNumber_) && issuer_.equals(other.issuer_);
    }

    public int hashCode() {
        // Combines the hashes of the same two fields that equals compares, so equal identifiers
        // hash alike.
        return serialNumber_.hashCode() ^ issuer_.hashCode();
    }

    public String toString() {
        // The serial is printed in hex, so 255 shows as ff.
        return "IssuerAndSerialNumber: issuer: " + issuer_ + ", serialNumber: " + serialNumber_.toString(16);
    }
}

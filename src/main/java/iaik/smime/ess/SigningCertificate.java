/*
 * Holds the SigningCertificate attribute value: an ordered list of ESSCertIDs whose first entry
 * names the signer's certificate, plus optional policies kept as an already encoded SEQUENCE. The
 * ids come from certificates, from a ready array or from decode. Decode builds each id through
 * decodeCertID, which SigningCertificateV2 overrides to read ESSCertIDv2, and reports errors under
 * getAttributeType's name. isSignerCertificate compares only the first id, using the provider set
 * by the certificate constructor or by setSecurityProvider.
 */
package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The SigningCertificate attribute (RFC 2634): SEQUENCE { certs SEQUENCE OF ESSCertID,
 * policies SEQUENCE OF PolicyInformation OPTIONAL }. The first id names the signer's certificate.
 */
public class SigningCertificate extends AttributeValue {

    public static final ObjectID oid = ObjectID.signingCertificate;

    protected ESSCertID[] certIDs_;
    /**
     * Never parsed here: it is either the SEQUENCE built by setPolicies or the second component
     * taken from decode as it stands.
     */
    protected ASN1Object policies_;
    protected SecurityProvider securityProvider_;

    public SigningCertificate() {
    }

    public SigningCertificate(ESSCertID[] certIDs) {
        certIDs_ = certIDs;
    }

    /**
     * Makes one ESSCertID (SHA-1 hash, issuerSerial) per certificate, the signer's first. SHA-1 is the only hash of
     * ESSCertID, so enableSha1Fallback has no effect here.
     */
    public SigningCertificate(Certificate[] certs, boolean enableSha1Fallback, SecurityProvider provider)
            throws NoSuchAlgorithmException, CertificateException {
        certIDs_ = new ESSCertID[certs.length];
        for (int i = 0; i < certs.length; i++) {
            certIDs_[i] = new ESSCertID(certs[i], true, provider);
        }
        securityProvider_ = provider;
    }

    public SigningCertificate(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void setPolicies(PolicyInformation[] policies) {
        // A null argument removes the policies; an empty array yields an empty SEQUENCE that is
        // still encoded.
        policies_ = null;
        if (policies != null) {
            SEQUENCE seq = new SEQUENCE();
            for (int i = 0; i < policies.length; i++) {
                seq.addComponent(policies[i].toASN1Object());
            }
            policies_ = seq;
        }
    }

    public void setSecurityProvider(SecurityProvider securityProvider) {
        securityProvider_ = securityProvider;
    }

    /**
     * Whether the first ESSCertID identifies the given certificate.
     */
    public boolean isSignerCertificate(X509Certificate cert) throws NoSuchAlgorithmException {
        // Returns false when no ids are present. Otherwise the check is left to the first
        // ESSCertID with the current provider, which stays null after decoding unless
        // setSecurityProvider was called.
        return certIDs_ != null && certIDs_.length > 0 && certIDs_[0].identifies(cert, securityProvider_);
    }

    ESSCertID decodeCertID(ASN1Object obj) throws CodingException {
        return new ESSCertID(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1) {
            throw new CodingException("Invalid " + getAttributeType().getName() + "!");
        }
        ASN1Object ids = obj.getComponentAt(0);
        // One id per component, so an empty certs SEQUENCE gives an empty array.
        certIDs_ = new ESSCertID[ids.countComponents()];
        for (int i = 0; i < certIDs_.length; i++) {
            certIDs_[i] = decodeCertID(ids.getComponentAt(i));
        }
        // The second component is taken without a type check, and any further components are
        // ignored.
        policies_ = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    public ASN1Object toASN1Object() {
        // Needs certIDs_ from a constructor or from decode, since the no-argument constructor
        // leaves it null.
        SEQUENCE ids = new SEQUENCE();
        for (int i = 0; i < certIDs_.length; i++) {
            ids.addComponent(certIDs_[i].toASN1Object());
        }
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(ids);
        if (policies_ != null) {
            seq.addComponent(policies_);
        }
        return seq;
    }
}

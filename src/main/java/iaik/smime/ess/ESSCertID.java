/*
 * Identifies a certificate by a hash of its encoding plus, optionally, an issuer-name-and-serial
 * structure. An instance is filled either by init, which hashes a given certificate and builds
 * that structure, or by decode, which reads both from a SEQUENCE starting at a chosen component.
 * identifies checks a candidate certificate against the stored values, and toASN1Object encodes
 * them back, optionally preceded by a hash algorithm.
 */
package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * ESSCertID (RFC 2634): SEQUENCE { certHash OCTET STRING (SHA-1 of the certificate), issuerSerial IssuerSerial OPTIONAL },
 * IssuerSerial ::= SEQUENCE { issuer GeneralNames, serialNumber CertificateSerialNumber }.
 */
public class ESSCertID {

    protected byte[] certHash_;
    protected ASN1Object issuerSerial_;

    ESSCertID() {
    }

    /**
     * Hashes the certificate with SHA-1.
     *
     * @param provider the provider for the hash, or null for the default one
     */
    public ESSCertID(Certificate cert, boolean includeIssuerSerial, SecurityProvider provider)
            throws NoSuchAlgorithmException, CertificateException {
        init(cert, AlgorithmID.sha1, includeIssuerSerial, provider);
    }

    public ESSCertID(ASN1Object obj) throws CodingException {
        decode(obj, 0);
    }

    /**
     * The certificate is first converted to the library's X509Certificate so that its encoding and
     * issuer Name are available. hashAlg comes from the caller; the public constructor passes
     * SHA-1.
     */
    void init(Certificate cert, AlgorithmID hashAlg, boolean includeIssuerSerial, SecurityProvider provider)
            throws NoSuchAlgorithmException, CertificateException {
        X509Certificate c = X509Certificate.toIaik(cert);
        certHash_ = getProvider(provider).getHash(hashAlg, c.getEncoded());
        if (includeIssuerSerial) {
            // GeneralNames with one directoryName [4] (explicit, Name is a CHOICE)
            SEQUENCE names = new SEQUENCE();
            names.addComponent(new CON_SPEC(4, ((Name) c.getIssuerDN()).toASN1Object()));
            SEQUENCE issuerSerial = new SEQUENCE();
            issuerSerial.addComponent(names);
            issuerSerial.addComponent(new INTEGER(c.getSerialNumber()));
            issuerSerial_ = issuerSerial;
        }
    }

    /**
     * start is the index of certHash within the SEQUENCE, so a leading field can be skipped. For
     * example, with start 1 a three-component sequence gives certHash from component 1 and
     * issuerSerial from component 2, while a two-component one leaves issuerSerial null.
     */
    void decode(ASN1Object obj, int start) throws CodingException {
        if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() <= start) {
            throw new CodingException("Invalid ESSCertID!");
        }
        certHash_ = (byte[]) obj.getComponentAt(start).getValue();
        issuerSerial_ = obj.countComponents() > start + 1 ? obj.getComponentAt(start + 1) : null;
    }

    static SecurityProvider getProvider(SecurityProvider provider) {
        return provider == null ? SecurityProvider.getSecurityProvider() : provider;
    }

    AlgorithmID getHashAlgorithm() {
        return AlgorithmID.sha1;
    }

    /**
     * Whether this id identifies the given certificate: the hash matches and, if present, issuer and serial number.
     */
    boolean identifies(X509Certificate cert, SecurityProvider provider) throws NoSuchAlgorithmException {
        try {
            // The candidate is hashed with getHashAlgorithm and compared using
            // MessageDigest.isEqual. A certificate that cannot be encoded counts as a mismatch,
            // not an error.
            if (!MessageDigest.isEqual(certHash_, getProvider(provider).getHash(getHashAlgorithm(), cert.getEncoded()))) {
                return false;
            }
        } catch (CertificateEncodingException ex) {
            return false;
        }
        if (issuerSerial_ == null) {
            return true;
        }
        // The serial number (component 1) is checked before the names. After that, any
        // directoryName entry equal to the certificate's issuer is enough; entries with other tags
        // or that fail to parse are skipped.
        if (!cert.getSerialNumber().equals(issuerSerial_.getComponentAt(1).getValue())) {
            return false;
        }
        ASN1Object names = issuerSerial_.getComponentAt(0);
        for (int i = 0; i < names.countComponents(); i++) {
            ASN1Object name = names.getComponentAt(i);
            if (name.isA(ASN.CON_SPEC) && name.getAsnType().getTag() == 4) {
                try {
                    if (new Name((ASN1Object) name.getValue()).equals(cert.getIssuerDN())) {
                        return true;
                    }
                } catch (Exception ex) {
                    // not a valid Name: no match
                }
            }
        }
        return false;
    }

    ASN1Object toASN1Object(AlgorithmID hashAlg) {
        SEQUENCE seq = new SEQUENCE();
        // A null hashAlg, as passed by toASN1Object(), gives the form with certHash first.
        if (hashAlg != null) {
            seq.addComponent(hashAlg.toASN1Object());
        }
        seq.addComponent(new OCTET_STRING(certHash_));
        if (issuerSerial_ != null) {
            seq.addComponent(issuerSerial_);
        }
        return seq;
    }

    public ASN1Object toASN1Object() {
        return toASN1Object(null);
    }
}

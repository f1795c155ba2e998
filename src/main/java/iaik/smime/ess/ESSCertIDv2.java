package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * ESSCertIDv2 (RFC 5035): SEQUENCE { hashAlgorithm AlgorithmIdentifier DEFAULT sha256, certHash OCTET STRING,
 * issuerSerial IssuerSerial OPTIONAL }.
 */
public class ESSCertIDv2 extends ESSCertID {

    private AlgorithmID hashAlgorithm_;

    /**
     * @param hashAlgorithm the hash algorithm, or null for SHA-256
     * @param provider the provider for the hash, or null for the default one
     */
    public ESSCertIDv2(Certificate cert, AlgorithmID hashAlgorithm, boolean includeIssuerSerial,
                       SecurityProvider provider) throws NoSuchAlgorithmException, CertificateException {
        hashAlgorithm_ = hashAlgorithm == null ? AlgorithmID.sha256 : hashAlgorithm;
        init(cert, hashAlgorithm_, includeIssuerSerial, provider);
    }

    public ESSCertIDv2(ASN1Object obj) throws CodingException {
        hashAlgorithm_ = AlgorithmID.sha256;
        int start = 0;
        if (obj.countComponents() > 0 && obj.getComponentAt(0).isA(ASN.SEQUENCE)) {
            hashAlgorithm_ = new AlgorithmID(obj.getComponentAt(0));
            start = 1;
        }
        decode(obj, start);
    }

    AlgorithmID getHashAlgorithm() {
        return hashAlgorithm_;
    }

    public ASN1Object toASN1Object() {
        // the DEFAULT value is not encoded
        return toASN1Object(AlgorithmID.sha256.equals(hashAlgorithm_) ? null : hashAlgorithm_);
    }
}

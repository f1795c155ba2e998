package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The SigningCertificateV2 attribute (RFC 5035): SEQUENCE { certs SEQUENCE OF ESSCertIDv2,
 * policies SEQUENCE OF PolicyInformation OPTIONAL }.
 */
public class SigningCertificateV2 extends SigningCertificate {

    public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.47", "SigningCertificateV2");

    public SigningCertificateV2() {
    }

    public SigningCertificateV2(ESSCertIDv2[] certIDs) {
        super(certIDs);
    }

    /**
     * Makes one ESSCertIDv2 (issuerSerial included) per certificate, the signer's first.
     *
     * @param digestAlg the hash algorithm, or null for SHA-256
     * @param enableSha1Fallback whether to hash with SHA-1 when digestAlg is not available
     */
    public SigningCertificateV2(Certificate[] certs, AlgorithmID digestAlg, boolean enableSha1Fallback,
                                SecurityProvider provider) throws NoSuchAlgorithmException, CertificateException {
        certIDs_ = new ESSCertIDv2[certs.length];
        for (int i = 0; i < certs.length; i++) {
            try {
                certIDs_[i] = new ESSCertIDv2(certs[i], digestAlg, true, provider);
            } catch (NoSuchAlgorithmException ex) {
                if (!enableSha1Fallback) {
                    throw ex;
                }
                certIDs_[i] = new ESSCertIDv2(certs[i], AlgorithmID.sha1, true, provider);
            }
        }
        securityProvider_ = provider;
    }

    public SigningCertificateV2(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    ESSCertID decodeCertID(ASN1Object obj) throws CodingException {
        return new ESSCertIDv2(obj);
    }

    public ObjectID getAttributeType() {
        return oid;
    }
}

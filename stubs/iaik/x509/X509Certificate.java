// Stand-in for the outside package iaik.x509: X.509 certificate over the JDK's parsed certificate, with Name and extension objects.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.InternalErrorException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;
import javax.security.auth.x500.X500Principal;

/**
 * Wraps a certificate parsed by the JDK's X.509 CertificateFactory and hands most calls to it. The
 * subject and issuer Names and the public key are built on first request and kept in transient
 * fields, so later calls return the same objects. toName, which X509CRL shares, turns an
 * X500Principal into a Name and wraps decode failures in InternalErrorException. getPublicKey
 * re-decodes the JDK key's encoding through PublicKeyInfo and keeps the JDK key itself if that
 * decoding fails.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

    private final java.security.cert.X509Certificate cert;
    private transient Name subject, issuer;
    private transient PublicKey publicKey;

    /** Parses a DER (or PEM) certificate. */
    public X509Certificate(byte[] encoding) throws CertificateException {
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoding));
    }

    /** The certificate as X509Certificate of this package (itself if it is one already). */
    public static X509Certificate toIaik(Certificate cert) throws CertificateException {
        if (cert == null || cert instanceof X509Certificate) {
            return (X509Certificate) cert;
        }
        return new X509Certificate(cert.getEncoded());
    }

    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(cert.getEncoded());
        } catch (Exception ex) {
            throw new InternalErrorException(ex);
        }
    }

    static Name toName(X500Principal principal) {
        try {
            return new Name(principal.getEncoded());
        } catch (Exception ex) {
            throw new InternalErrorException("Cannot decode name: " + ex, ex);
        }
    }

    /** The subject as iaik.asn1.structures.Name. */
    public Principal getSubjectDN() {
        if (subject == null) {
            subject = toName(cert.getSubjectX500Principal());
        }
        return subject;
    }

    /** The issuer as iaik.asn1.structures.Name. */
    public Principal getIssuerDN() {
        if (issuer == null) {
            issuer = toName(cert.getIssuerX500Principal());
        }
        return issuer;
    }

    /**
     * The SubjectKeyIdentifier or AuthorityKeyIdentifier extension, or null if the certificate
     * has no such extension (or another, unsupported one is asked for).
     */
    public Object getExtension(ObjectID oid) throws X509ExtensionInitException {
        byte[] ext = cert.getExtensionValue(oid.getID());
        if (ext == null) {
            return null;
        }
        try {
            // an OCTET STRING holding extnValue
            ASN1Object value = DerCoder.decode((byte[]) DerCoder.decode(ext).getValue());
            if (SubjectKeyIdentifier.oid.equals(oid)) {
                return new SubjectKeyIdentifier((byte[]) value.getValue());
            }
            if (AuthorityKeyIdentifier.oid.equals(oid)) {
                // SEQUENCE { [0] keyIdentifier OPTIONAL, [1] issuer OPTIONAL, [2] serial OPTIONAL }
                for (int i = 0; i < value.countComponents(); i++) {
                    ASN1Object c = value.getComponentAt(i);
                    if (c.getAsnType().getTag() == 0) {
                        // Only the keyIdentifier [0] is read; the issuer [1] and serial number [2]
                        // are skipped, whereas IAIK's AuthorityKeyIdentifier also carries them.
                        return new AuthorityKeyIdentifier((byte[]) ((ASN1Object) c.getValue()).getValue());
                    }
                }
                return new AuthorityKeyIdentifier(null);
            }
            // IAIK gives an extension object here for other registered extensions too, where this
            // stub gives null.
            return null;
        } catch (CodingException | RuntimeException ex) {
            throw new X509ExtensionInitException("Cannot parse extension " + oid.getID() + ": " + ex);
        }
    }

    /** The public key, typed by PublicKeyInfo's rule (JDK keys, or RawPublicKey for other algorithms). */
    public PublicKey getPublicKey() {
        if (publicKey == null) {
            PublicKey key = cert.getPublicKey();
            try {
                publicKey = PublicKeyInfo.getPublicKey(key.getEncoded());
            } catch (InvalidKeyException ex) {
                publicKey = key;
            }
        }
        return publicKey;
    }

    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    public String toString() {
        return cert.toString();
    }
}

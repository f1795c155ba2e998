/*
 * Identifies a certificate by the key identifier in its SubjectKeyIdentifier extension. The
 * identifier comes from raw bytes, from an OCTET STRING object, or from a certificate's extension.
 * identifiesCert reads the extension of the candidate certificate through keyIdOf and compares it
 * byte by byte. equals and hashCode also work on the array contents, so two instances built from
 * the same bytes match.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.util.Arrays;

/**
 * SubjectKeyIdentifier ::= OCTET STRING, identifying a certificate by its subject key identifier
 * extension.
 */
public class SubjectKeyID implements CertificateIdentifier {

    private byte[] keyIdentifier_;

    public SubjectKeyID(byte[] keyIdentifier) {
        keyIdentifier_ = keyIdentifier;
    }

    public SubjectKeyID(ASN1Object obj) {
        this((byte[]) obj.getValue());
    }

    /**
     * Takes the key identifier from the certificate's SubjectKeyIdentifier extension.
     * 
     * @exception X509ExtensionException if the certificate has no such extension
     */
    public SubjectKeyID(X509Certificate cert) throws X509ExtensionException {
        // keyIdOf returns null when the extension is missing; only this constructor turns that
        // into an exception.
        keyIdentifier_ = keyIdOf(cert);
        if (keyIdentifier_ == null) {
            throw new X509ExtensionException("Certificate does not contain a SubjectKeyIdentifier extension!");
        }
    }

    private static byte[] keyIdOf(X509Certificate cert) throws X509ExtensionException {
        try {
            SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
            return ski == null ? null : ski.get();
        } catch (X509ExtensionInitException ex) {
            throw new X509ExtensionException(ex.getMessage());
        }
    }

    public byte[] getKeyIdentifier() {
        return keyIdentifier_;
    }

    public int getKeyIdType() {
        return SUBJECT_KEY_ID;
    }

    public boolean identifiesCert(X509Certificate cert) {
        try {
            // A certificate without the extension gives null here, and it does not match a
            // non-null identifier.
            return cert != null && Arrays.equals(keyIdentifier_, keyIdOf(cert));
        } catch (X509ExtensionException ex) {
            // A certificate whose extension cannot be read is treated as not matching rather than
            // failing.
            return false;
        }
    }

    public ASN1Object toASN1Object() {
        return new OCTET_STRING(keyIdentifier_);
    }

    public boolean equals(Object obj) {
        return obj instanceof SubjectKeyID && Arrays.equals(keyIdentifier_, ((SubjectKeyID) obj).keyIdentifier_);
    }

    public int hashCode() {
        // Hashing the array contents keeps hashCode consistent with the content-based equals.
        return Arrays.hashCode(keyIdentifier_);
    }

    public String toString() {
        return "SubjectKeyID: " + Util.toString(keyIdentifier_, 0, keyIdentifier_.length);
    }
}

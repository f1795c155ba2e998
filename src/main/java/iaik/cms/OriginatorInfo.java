/*
 * Reads and writes the originator's certificates and revocation information. Parsing walks the
 * tagged components of the SEQUENCE. Tag 0 yields X.509 certificates, and any other tag is kept
 * unparsed as revocation data. Certificate entries in other, tagged formats are skipped, so they
 * are absent when the structure is encoded again. certificates_ is never null: an empty array
 * stands for "no certificates" in every accessor.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.Vector;

/**
 * The CMS OriginatorInfo: certificates (and revocation information) of the originator.
 */
public class OriginatorInfo {

    /**
     * Starts as an empty array so length checks work before any certificates are set.
     */
    private X509Certificate[] certificates_ = new X509Certificate[0];

    /**
     * The revocation information, kept as parsed.
     */
    private ASN1Object crls_;

    public OriginatorInfo() {
    }

    /**
     * Parses an OriginatorInfo; the stream stands at its SEQUENCE (the [0] tag already read).
     */
    public OriginatorInfo(DerInputStream in) throws CMSParsingException, IOException {
        try {
            ASN1Object obj = DerCoder.decode(in);
            Vector certs = new Vector();
            for (int i = 0; i < obj.countComponents(); i++) {
                CON_SPEC part = (CON_SPEC) obj.getComponentAt(i);
                // The component is re-read as a SET, because the context tag replaces the SET tag
                // in the encoding.
                part.forceImplicitlyTagged(ASN.SET);
                ASN1Object set = (ASN1Object) part.getValue();
                // Any tag other than 0 is stored as revocation data; if several appear, the last
                // one parsed is kept.
                if (part.getAsnType().getTag() != 0) {
                    crls_ = set;
                    continue;
                }
                for (int j = 0; j < set.countComponents(); j++) {
                    ASN1Object cert = set.getComponentAt(j);
                    // other certificate formats are [n] tagged
                    if (!cert.isA(ASN.CON_SPEC)) {
                        // Each untagged entry is re-encoded to DER and parsed as an X.509
                        // certificate; a malformed one aborts parsing with CMSParsingException.
                        certs.addElement(new X509Certificate(DerCoder.encode(cert)));
                    }
                }
            }
            certificates_ = new X509Certificate[certs.size()];
            certs.copyInto(certificates_);
        } catch (CodingException | java.security.cert.CertificateException ex) {
            throw new CMSParsingException("Cannot parse OriginatorInfo: " + ex.toString());
        }
    }

    public boolean containsCertificates() {
        return certificates_.length > 0;
    }

    public X509Certificate[] getCertificates() {
        return certificates_;
    }

    public void setCertificates(X509Certificate[] certificates) {
        // null is normalized to an empty array to keep the non-null invariant.
        certificates_ = certificates == null ? new X509Certificate[0] : certificates;
    }

    public boolean isEmpty() {
        return certificates_.length == 0 && crls_ == null;
    }

    /**
     * Returns the certificate identified by the given identifier, or null.
     */
    public X509Certificate getCertificate(CertificateIdentifier certId) {
        for (int i = 0; i < certificates_.length; i++) {
            // Returns the first certificate in array order that matches; duplicates after it are
            // never reached.
            if (certId.identifiesCert(certificates_[i])) {
                return certificates_[i];
            }
        }
        return null;
    }

    public ASN1Object toASN1Object() throws CMSException {
        SEQUENCE seq = new SEQUENCE();
        try {
            if (certificates_.length > 0) {
                SET certs = new SET();
                for (int i = 0; i < certificates_.length; i++) {
                    // The certificate's own encoding is decoded back into an ASN1Object so it can
                    // be embedded in the SET.
                    certs.addComponent(DerCoder.decode(certificates_[i].getEncoded()));
                }
                seq.addComponent(new CON_SPEC(0, certs, true));
            }
        } catch (Exception ex) {
            throw new CMSException("Cannot encode certificates: " + ex.toString());
        }
        // Revocation data goes back out exactly as it was parsed, since it is never interpreted.
        if (crls_ != null) {
            seq.addComponent(new CON_SPEC(1, crls_, true));
        }
        return seq;
    }
}

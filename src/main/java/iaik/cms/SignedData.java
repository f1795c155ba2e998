/*
 * Keeps a CMS SignedData in memory, with its content held as a byte array, on top of the streaming
 * parent class. When signing, the constructors wrap the bytes in a stream so the parent digests
 * them while encoding. When parsing, the whole content is read so that the digests are stored and
 * the certificates and SignerInfos become available. setContent keeps content_ and the parent's
 * input stream in step. EdDSA signers without signed attributes sign content_ directly.
 * contentObject drains the digest stream before the SignerInfos are built.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CMS SignedData held in memory: the content is kept as byte array (which EdDSA signatures
 * without signed attributes sign and verify) and encoded with definite lengths.
 */
public class SignedData extends SignedDataStream {

    private byte[] content_;

    public SignedData(byte[] content, int mode) {
        this(content, ObjectID.cms_data, mode);
    }

    public SignedData(byte[] content, ObjectID contentType, int mode) {
        super(new ByteArrayInputStream(content), contentType, mode);
        content_ = content;
    }

    /**
     * Parses a SignedData (with or without ContentInfo) and reads its content.
     */
    public SignedData(InputStream is) throws CMSParsingException, IOException {
        // The parent's stream decode is used here. In implicit mode, reading the digesting stream
        // to its end stores the digests and parses the certificates, CRLs and SignerInfos that
        // follow the content.
        decode(is);
        if (mode_ == IMPLICIT) {
            // setContent then replaces the consumed stream with a fresh stream over the same
            // bytes.
            setContent(hashStream().readAllBytes());
        }
    }

    /**
     * Decodes a SignedData (with or without ContentInfo).
     */
    public SignedData(ASN1Object obj) throws CMSParsingException {
        decode(obj);
    }

    /**
     * Decodes a SignedData (with or without ContentInfo) from its ASN.1 form.
     */
    public void decode(ASN1Object obj) throws CMSParsingException {
        try {
            // An OBJECT IDENTIFIER first means a ContentInfo wrapper, whose [0] value is the
            // SignedData itself.
            if (obj.getComponentAt(0).isA(ASN.OBJECT_ID)) {
                if (!obj.getComponentAt(0).equals(ObjectID.cms_signedData)) {
                    throw new CMSParsingException("Content type not SignedData!");
                }
                obj = (ASN1Object) obj.getComponentAt(1).getValue();
            }
            // Component 0 is the version and is not read.
            ASN1Object algs = obj.getComponentAt(1);
            for (int i = 0; i < algs.countComponents(); i++) {
                digestAlgorithms_.add(new AlgorithmID(algs.getComponentAt(i)));
            }
            ASN1Object eci = obj.getComponentAt(2);
            contentType_ = (ObjectID) eci.getComponentAt(0);
            // Only an eContent component after the content type marks the content as included.
            mode_ = eci.countComponents() > 1 ? IMPLICIT : EXPLICIT;
            if (mode_ == IMPLICIT) {
                // The [0] wrapper holds an OCTET STRING whose byte array is the content. Digests
                // are computed later, when the stream set here is drained.
                setContent((byte[]) ((ASN1Object) eci.getComponentAt(1).getValue()).getValue());
            }
            // From index 3, tagged [0] and [1] sets hold certificates and CRLs, and an untagged
            // SET holds the SignerInfos.
            for (int i = 3; i < obj.countComponents(); i++) {
                ASN1Object c = obj.getComponentAt(i);
                if (c.isA(ASN.CON_SPEC)) {
                    ((CON_SPEC) c).forceImplicitlyTagged(ASN.SET);
                    ASN1Object set = (ASN1Object) c.getValue();
                    for (int j = 0; j < set.countComponents(); j++) {
                        // Entries that are not a SEQUENCE are other certificate or revocation
                        // choices and are skipped.
                        if (set.getComponentAt(j).isA(ASN.SEQUENCE)) {
                            byte[] item = DerCoder.encode(set.getComponentAt(j));
                            if (c.getAsnType().getTag() == 0) {
                                certificates_.add(new X509Certificate(item));
                            } else {
                                crls_.add(new X509CRL(item));
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < c.countComponents(); j++) {
                        SignerInfo signerInfo = new SignerInfo(c.getComponentAt(j));
                        signerInfo.setDataStream(this);
                        signerInfos_.add(signerInfo);
                    }
                }
            }
        } catch (CMSParsingException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CMSParsingException("Error parsing SignedData: " + ex);
        }
    }

    // EdDSA without signed attributes signs the content itself
    void prepareSigner(SignerInfo signerInfo) throws CMSException {
        AlgorithmID alg = signerInfo.getSignatureAlgorithm();
        // Only Ed25519 or Ed448 with no signed attributes takes this path: the signature is over
        // the raw content. Every other signer goes to the parent, which adds the ContentType
        // attribute.
        if (signerInfo.getSignedAttributes().length == 0 && (alg.equals(AlgorithmID.ed25519)
                || alg.equals(AlgorithmID.ed448))) {
            signerInfo.calculateSignature(content_);
        } else {
            super.prepareSigner(signerInfo);
        }
    }

    SignerInfo readSignerInfo(DerInputStream in) throws IOException {
        return new SignerInfo(in);
    }

    /**
     * Returns the content (null if not available).
     */
    public byte[] getContent() {
        return content_;
    }

    /**
     * Sets the content, e.g. of an explicit SignedData to be verified.
     */
    public void setContent(byte[] content) {
        // content_ must be set before the parent resets its stream, so that later digests and
        // encoding use these bytes.
        content_ = content;
        super.setInputStream(new ByteArrayInputStream(content));
    }

    public void setInputStream(InputStream in) {
        try {
            // The whole stream is buffered. The IOException is made unchecked because this
            // override cannot throw it.
            setContent(in.readAllBytes());
        } catch (IOException ex) {
            throw new CMSRuntimeException("Error reading content: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns a stream over the content (null if not available).
     */
    public InputStream getInputStream() {
        // Each call returns a new, independent stream that does not digest, unlike the parent's
        // stream.
        return content_ == null ? null : new ByteArrayInputStream(content_);
    }

    ASN1Object contentObject() {
        // Draining first stores the content digests that the signers need. The byte-array OCTET
        // STRING then lets the parent add the SignerInfos at once instead of through its encode
        // listener.
        drain();
        return new iaik.asn1.OCTET_STRING(content_);
    }
}

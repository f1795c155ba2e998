package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * CMS SignedData (RFC 5652, 5.1), streamed. The content is digested (for every digest algorithm)
 * while it is read: while it is written in implicit mode, or read by the application from
 * {@link #getInputStream()} after parsing. The certificates, CRLs and SignerInfos come after the
 * content: they are written (signatures calculated) once the content has been written, and parsed
 * once it has been read to its end. In explicit mode the content is not included; its digests
 * are computed from the stream set here or are set from outside ({@link #setMessageDigest}).
 */
public class SignedDataStream implements ContentStream, EncodeListener, MessageDigestSource {

    /** The content is included in the SignedData. */
    public static final int IMPLICIT = 1;
    /** The content is transmitted by other means. */
    public static final int EXPLICIT = 2;

    protected ObjectID contentType_ = ObjectID.cms_data;
    protected int mode_ = IMPLICIT;
    protected InputStream inputStream_;
    protected SecurityProvider securityProvider_;
    protected Vector<AlgorithmID> digestAlgorithms_ = new Vector<>();
    protected Vector<SignerInfo> signerInfos_ = new Vector<>();
    protected Vector<X509Certificate> certificates_ = new Vector<>();
    protected Vector<X509CRL> crls_ = new Vector<>();
    // content digests by digest algorithm OID
    private final Hashtable<ObjectID, byte[]> digests_ = new Hashtable<>();
    private HashStream hashStream_;
    // while parsing: the SignedData stream, positioned after the content
    private DerInputStream rest_;

    protected SignedDataStream() {
    }

    /**
     * Creates a SignedData for the given content (type data).
     * 
     * @param mode IMPLICIT (content included) or EXPLICIT
     */
    public SignedDataStream(InputStream data, int mode) {
        this(data, ObjectID.cms_data, mode);
    }

    public SignedDataStream(InputStream data, ObjectID contentType, int mode) {
        if (mode != IMPLICIT && mode != EXPLICIT) {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
        inputStream_ = data;
        contentType_ = contentType;
        mode_ = mode;
    }

    /**
     * Parses a SignedData (with or without ContentInfo) from the stream; see decode.
     */
    public SignedDataStream(InputStream is) throws CMSParsingException, IOException {
        decode(is);
    }

    /**
     * Parses the SignedData up to the content. The rest is parsed when the content stream
     * (getInputStream) has been read to its end; in explicit mode at once.
     */
    public void decode(InputStream is) throws CMSParsingException, IOException {
        DerInputStream seq = (is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is))
            .readSequence();
        if (seq.nextTag() == 6) {
            // ContentInfo
            if (!seq.readObjectID().equals(ObjectID.cms_signedData)) {
                throw new CMSParsingException("Content type not SignedData!");
            }
            seq = seq.readContextSpecific().readSequence();
        }
        seq.readInteger(); // version
        try {
            ASN1Object algs = Asn1Helper.read(seq);
            for (int i = 0; i < algs.countComponents(); i++) {
                digestAlgorithms_.add(new AlgorithmID(algs.getComponentAt(i)));
            }
        } catch (CodingException ex) {
            throw new CMSParsingException("Invalid digest algorithms: " + ex.getMessage());
        }
        DerInputStream eci = seq.readSequence();
        contentType_ = eci.readObjectID();
        rest_ = seq;
        if (eci.nextIsContextSpecific()) {
            mode_ = IMPLICIT;
            inputStream_ = eci.readContextSpecific().readOctetString();
        } else {
            mode_ = EXPLICIT;
            parseRest();
        }
    }

    // certificates [0], crls [1] and signerInfos after the content
    private void parseRest() throws IOException {
        DerInputStream sd = rest_;
        rest_ = null;
        try {
            while (sd.nextIsContextSpecific()) {
                int tag = sd.readContextSpecific(17);
                DerInputStream set = sd.readSet();
                while (set.nextTag() != -1) {
                    byte[] item = Asn1Helper.readBytes(set);
                    // other certificate / revocation info choices are skipped
                    if (item[0] == 0x30) {
                        if (tag == 0) {
                            certificates_.add(new X509Certificate(item));
                        } else {
                            crls_.add(new X509CRL(item));
                        }
                    }
                }
            }
            DerInputStream set = sd.readSet();
            while (set.nextTag() != -1) {
                SignerInfo signerInfo = readSignerInfo(set.readSequence());
                signerInfo.setDataStream(this);
                signerInfos_.add(signerInfo);
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Error parsing SignedData: " + ex);
        }
    }

    /**
     * Parses a SignerInfo from the content of its SEQUENCE.
     */
    SignerInfo readSignerInfo(DerInputStream in) throws IOException {
        return new SignerInfo(in, true);
    }

    // the content stream, digesting what is read
    InputStream hashStream() {
        if (hashStream_ == null && inputStream_ != null) {
            hashStream_ = new HashStream(inputStream_);
        }
        return hashStream_;
    }

    // reads the content to its end (digests computed, rest parsed)
    void drain() {
        InputStream in = hashStream();
        if (in != null) {
            try {
                byte[] buf = new byte[4096];
                while (in.read(buf) >= 0) {
                    // digest only
                }
            } catch (IOException ex) {
                throw new CMSRuntimeException("Error reading content: " + ex.getMessage(), ex);
            }
        }
    }

    // parsing: the signer infos etc. follow the content, which is read for them if needed
    private void complete() {
        if (rest_ != null) {
            drain();
        }
    }

    /**
     * Returns the content: the stream to read (and digest) it. When parsing, the certificates and
     * SignerInfos become available after it has been read to its end.
     */
    public InputStream getInputStream() {
        return hashStream();
    }

    /**
     * Sets the content, e.g. of an explicit SignedData to be verified.
     */
    public void setInputStream(InputStream in) {
        inputStream_ = in;
        hashStream_ = null;
    }

    /**
     * Returns the digest of the content for the given algorithm: set from outside, or computed
     * from the content (which is read to its end if not yet done).
     */
    public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
        byte[] digest = digests_.get(digestAlgorithm.getAlgorithm());
        if (digest == null && inputStream_ != null) {
            drain();
            digest = digests_.get(digestAlgorithm.getAlgorithm());
        }
        if (digest == null) {
            throw new CMSRuntimeException("No content digest for " + digestAlgorithm.getName() + " available!");
        }
        return digest;
    }

    /**
     * Sets the digest of the (explicit) content for the given algorithm.
     */
    public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digest) {
        digests_.put(digestAlgorithm.getAlgorithm(), digest);
    }

    /**
     * Adds a signer; its digest algorithm is added to the digest algorithms.
     */
    public void addSignerInfo(SignerInfo signerInfo) {
        signerInfos_.add(signerInfo);
        signerInfo.setDataStream(this);
        if (!digestAlgorithms_.contains(signerInfo.getDigestAlgorithm())) {
            digestAlgorithms_.add(signerInfo.getDigestAlgorithm());
        }
    }

    /**
     * Drops the signature values so that they are calculated again on output. If messageDigests
     * (the content digests have changed), also the MessageDigest attributes, and with them the
     * signature values.
     */
    public void clearSignatures(boolean signatureValues, boolean messageDigests) {
        for (SignerInfo signerInfo : signerInfos_) {
            if (messageDigests) {
                signerInfo.removeSignedAttribute(CMSMessageDigest.oid);
            }
            if (signatureValues || messageDigests) {
                signerInfo.setSignatureValue(null);
            }
        }
    }

    public SignerInfo[] getSignerInfos() {
        complete();
        return signerInfos_.toArray(new SignerInfo[0]);
    }

    public AlgorithmID[] getDigestAlgorithms() {
        return digestAlgorithms_.toArray(new AlgorithmID[0]);
    }

    /**
     * Sets the certificates to include (converted to iaik.x509.X509Certificate).
     */
    public void setCertificates(Certificate[] certificates) {
        certificates_.clear();
        for (int i = 0; certificates != null && i < certificates.length; i++) {
            try {
                certificates_.add(X509Certificate.toIaik(certificates[i]));
            } catch (Exception ex) {
                throw new IllegalArgumentException("Invalid certificate: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns the included certificates (X509Certificate objects).
     */
    public Certificate[] getCertificates() {
        complete();
        return certificates_.toArray(new X509Certificate[0]);
    }

    public void setCRLs(X509CRL[] crls) {
        crls_.clear();
        for (int i = 0; crls != null && i < crls.length; i++) {
            crls_.add(crls[i]);
        }
    }

    public X509CRL[] getCRLs() {
        complete();
        return crls_.toArray(new X509CRL[0]);
    }

    public ObjectID getContentType() {
        return ObjectID.cms_signedData;
    }

    public ObjectID getEncapsulatedContentType() {
        return contentType_;
    }

    public void setSecurityProvider(SecurityProvider securityProvider) {
        securityProvider_ = securityProvider;
    }

    private SignerInfo signerInfo(int index) throws SignatureException {
        complete();
        if (index < 0 || index >= signerInfos_.size()) {
            throw new SignatureException("No SignerInfo at index " + index + "!");
        }
        return signerInfos_.get(index);
    }

    private static void verify(SignerInfo signerInfo, PublicKey publicKey) throws SignatureException {
        if (!signerInfo.verifySignature(publicKey)) {
            throw new CMSSignatureException("Signature verification error!", signerInfo.getSignerId());
        }
    }

    private static boolean isSigner(SignerInfo signerInfo, X509Certificate cert) throws SignatureException {
        try {
            return signerInfo.isSignerCertificate(cert);
        } catch (CMSException ex) {
            throw new SignatureException(ex.getMessage());
        }
    }

    /**
     * Verifies the signature of the signer at the given index with the included certificate
     * that identifies it; returns that certificate.
     * 
     * @exception SignatureException if the signature is invalid or no certificate is found
     */
    public X509Certificate verify(int signerInfoIndex) throws SignatureException {
        SignerInfo signerInfo = signerInfo(signerInfoIndex);
        for (X509Certificate cert : certificates_) {
            if (isSigner(signerInfo, cert)) {
                verify(signerInfo, cert.getPublicKey());
                return cert;
            }
        }
        throw new SignatureException("Certificate of signer " + signerInfoIndex + " not included!");
    }

    /**
     * Verifies the signature of the signer the given certificate identifies; returns its
     * SignerInfo.
     */
    public SignerInfo verify(X509Certificate signerCertificate) throws SignatureException {
        complete();
        for (SignerInfo signerInfo : signerInfos_) {
            if (isSigner(signerInfo, signerCertificate)) {
                verify(signerInfo, signerCertificate.getPublicKey());
                return signerInfo;
            }
        }
        throw new SignatureException("No SignerInfo for the given certificate!");
    }

    /**
     * Verifies the signature of the signer at the given index with the given public key.
     */
    public void verify(PublicKey publicKey, int signerInfoIndex) throws SignatureException {
        verify(signerInfo(signerInfoIndex), publicKey);
    }

    /**
     * Returns the SignedData (without ContentInfo). Content that is streamed gives indefinite
     * lengths; the SignerInfos are then added once the content has been encoded.
     */
    public ASN1Object toASN1Object() throws CMSException {
        ASN1Object content = null;
        if (mode_ == IMPLICIT) {
            content = contentObject();
        } else {
            drain();
        }
        boolean indefinite = content != null && content.indefiniteLength();
        int version = contentType_.equals(ObjectID.cms_data) ? 1 : 3;
        SET algorithms = new SET();
        for (AlgorithmID alg : digestAlgorithms_) {
            algorithms.addComponent(alg.toASN1Object());
        }
        for (SignerInfo signerInfo : signerInfos_) {
            if (signerInfo.getVersion() == 3) {
                version = 3;
            }
        }
        SEQUENCE signedData = new SEQUENCE(indefinite);
        signedData.addComponent(new INTEGER(version));
        signedData.addComponent(algorithms);
        SEQUENCE encapContentInfo = new SEQUENCE(indefinite);
        encapContentInfo.addComponent(contentType_);
        if (content != null) {
            CON_SPEC eContent = new CON_SPEC(0, content);
            eContent.setIndefiniteLength(indefinite);
            encapContentInfo.addComponent(eContent);
        }
        signedData.addComponent(encapContentInfo);
        if (indefinite) {
            signedData.addEncodeListener(this, 0, 2);
        } else {
            try {
                encodeCalled(signedData, 0);
            } catch (CodingException ex) {
                throw new CMSException(ex.getMessage());
            }
        }
        return signedData;
    }

    /**
     * Returns the eContent OCTET STRING, streamed (in blocks of 2048 bytes) from the digesting
     * content stream.
     */
    ASN1Object contentObject() throws CMSException {
        InputStream in = hashStream();
        if (in == null) {
            throw new CMSException("No content to be signed!");
        }
        return new OCTET_STRING(in, 2048);
    }

    /**
     * Adds certificates, CRLs and SignerInfos (calculating the signatures) after the content.
     */
    public void encodeCalled(ASN1Object signedData, int id) throws CodingException {
        try {
            if (!certificates_.isEmpty()) {
                SET certs = new SET();
                for (X509Certificate cert : certificates_) {
                    certs.addComponent(cert.toASN1Object());
                }
                signedData.addComponent(new CON_SPEC(0, certs, true));
            }
            if (!crls_.isEmpty()) {
                SET crls = new SET();
                for (X509CRL crl : crls_) {
                    crls.addComponent(DerCoder.decode(crl.getEncoded()));
                }
                signedData.addComponent(new CON_SPEC(1, crls, true));
            }
            SET signerInfos = new SET();
            for (SignerInfo signerInfo : signerInfos_) {
                if (signerInfo.getSignatureValue() == null) {
                    prepareSigner(signerInfo);
                }
                signerInfos.addComponent(signerInfo.toASN1Object());
            }
            signedData.addComponent(signerInfos);
        } catch (CodingException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CodingException(ex.toString());
        }
    }

    // a new signer gets its ContentType attribute (if it has signed attributes, or signs with EdDSA)
    void prepareSigner(SignerInfo signerInfo) throws CMSException {
        signerInfo.updateSignedAttributes(contentType_);
    }

    /**
     * Writes the SignedData (without ContentInfo; see ContentInfo) to the stream, the content
     * streamed in blocks.
     */
    public void writeTo(OutputStream os) throws IOException {
        try {
            DerCoder.encodeTo(toASN1Object(), os);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }

    // digests everything read through it; at the end stores the digests and parses what follows
    private final class HashStream extends FilterInputStream {

        private final AlgorithmID[] algorithms_;
        private final MessageDigest[] digests_;
        private boolean done_;

        HashStream(InputStream in) {
            super(in);
            algorithms_ = digestAlgorithms_.toArray(new AlgorithmID[0]);
            digests_ = new MessageDigest[algorithms_.length];
            SecurityProvider provider = securityProvider_ != null ? securityProvider_
                : SecurityProvider.getSecurityProvider();
            for (int i = 0; i < algorithms_.length; i++) {
                try {
                    digests_[i] = provider.getMessageDigest(algorithms_[i]);
                } catch (Exception ex) {
                    // algorithm not available: no digest (verification of its signers fails)
                }
            }
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (n < 0) {
                end();
            }
            for (int i = 0; n > 0 && i < digests_.length; i++) {
                if (digests_[i] != null) {
                    digests_[i].update(b, off, n);
                }
            }
            return n;
        }

        public long skip(long n) throws IOException {
            return n <= 0 ? 0 : Math.max(0, read(new byte[(int) Math.min(n, 4096)]));
        }

        public boolean markSupported() {
            return false;
        }

        private void end() throws IOException {
            if (!done_) {
                done_ = true;
                for (int i = 0; i < digests_.length; i++) {
                    if (digests_[i] != null) {
                        SignedDataStream.this.digests_.put(algorithms_[i].getAlgorithm(), digests_[i].digest());
                    }
                }
                if (rest_ != null) {
                    parseRest();
                }
            }
        }
    }
}

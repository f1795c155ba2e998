package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

/**
 * CMS CompressedData (RFC 3274) with the zlib algorithm, read and written as a stream:
 * <pre>
 * CompressedData ::= SEQUENCE {
 *   version CMSVersion, -- 0
 *   compressionAlgorithm CompressionAlgorithmIdentifier,
 *   encapContentInfo EncapsulatedContentInfo }
 * </pre>
 */
public class CompressedDataStream {

    /** id-ct-compressedData. */
    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.16.1.9", "CompressedData");

    /** OID of id-alg-zlibCompress. */
    static final String ZLIB = "1.2.840.113549.1.9.16.3.8";

    /** Type of the compressed content. */
    protected ObjectID encapContentType_;

    /** The compression algorithm. */
    protected AlgorithmID compressionAlgorithm_;

    /** Block size for the encoding; a positive value gives indefinite-length octet strings. */
    protected int blockSize_ = 2048;

    /** The content to compress (when creating). */
    private InputStream content_;

    /** The compressed content read from an encoding. */
    private InputStream compressed_;

    protected CompressedDataStream() {
    }

    /**
     * Reads a CompressedData, bare or wrapped in a ContentInfo, from the stream. The compressed
     * content is read while getInputStream() is read.
     */
    public CompressedDataStream(InputStream in) throws IOException, CMSParsingException {
        DerInputStream seq = new DerInputStream(in).readSequence();
        // tag 6: OBJECT IDENTIFIER, so this is a ContentInfo
        if (seq.nextTag() == 6) {
            if (!contentType.equals(seq.readObjectID())) {
                throw new CMSParsingException("Content type not CompressedData!");
            }
            seq = seq.readContextSpecific().readSequence();
        }
        int version = seq.readInteger().intValue();
        if (version != 0) {
            throw new CMSParsingException("Invalid CompressedData version: " + version);
        }
        compressionAlgorithm_ = new AlgorithmID(seq);
        DerInputStream encapContentInfo = seq.readSequence();
        encapContentType_ = encapContentInfo.readObjectID();
        if (encapContentInfo.nextIsContextSpecific()) {
            compressed_ = encapContentInfo.readContextSpecific().readOctetString();
        }
    }

    public ObjectID getContentType() {
        return contentType;
    }

    public AlgorithmID getCompressionAlgorithm() {
        return compressionAlgorithm_;
    }

    /**
     * Sets the content to be compressed.
     */
    public void setInputStream(InputStream is) {
        content_ = is;
        compressed_ = null;
    }

    /**
     * Returns the content: decompressed when read from an encoding, else as set.
     *
     * @exception NoSuchAlgorithmException if the compression algorithm is not zlib
     */
    public InputStream getInputStream() throws NoSuchAlgorithmException, IOException {
        if (compressed_ == null) {
            return content_;
        }
        checkAlgorithm();
        return new InflaterInputStream(compressed_);
    }

    private void checkAlgorithm() throws NoSuchAlgorithmException {
        if (compressionAlgorithm_ == null || !ZLIB.equals(compressionAlgorithm_.getAlgorithm().getID())) {
            throw new NoSuchAlgorithmException("Unsupported compression algorithm: "
                + (compressionAlgorithm_ == null ? null : compressionAlgorithm_.getName()));
        }
    }

    public ASN1Object toASN1Object() throws CMSException {
        return toASN1Object(blockSize_);
    }

    /**
     * Returns this CompressedData as ASN1Object; the content is compressed while it is encoded.
     */
    public ASN1Object toASN1Object(int blockSize) throws CMSException {
        blockSize_ = blockSize;
        try {
            checkAlgorithm();
        } catch (NoSuchAlgorithmException ex) {
            throw new CMSException(ex.getMessage());
        }
        if (encapContentType_ == null) {
            encapContentType_ = ObjectID.cms_data;
        }
        boolean indefinite = blockSize_ > 0;
        SEQUENCE compressedData = new SEQUENCE(indefinite);
        compressedData.addComponent(new INTEGER(0));
        compressedData.addComponent(compressionAlgorithm_.toASN1Object(false)); // RFC 3274: no parameters
        SEQUENCE encapContentInfo = new SEQUENCE(indefinite);
        encapContentInfo.addComponent(encapContentType_);
        if (content_ != null) {
            InputStream deflated = new DeflaterInputStream(content_);
            OCTET_STRING octets;
            try {
                octets = indefinite ? new OCTET_STRING(deflated, blockSize_) : new OCTET_STRING(Util.readStream(deflated));
            } catch (IOException ex) {
                throw new CMSException("Error compressing content: " + ex.toString());
            }
            CON_SPEC eContent = new CON_SPEC(0, octets);
            eContent.setIndefiniteLength(indefinite);
            encapContentInfo.addComponent(eContent);
        }
        compressedData.addComponent(encapContentInfo);
        return compressedData;
    }
}

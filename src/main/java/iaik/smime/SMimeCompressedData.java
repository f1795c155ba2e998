package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CompressedDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the S/MIME Compressed data object, encoded wrapped in a ContentInfo.
 *
 */
class SMimeCompressedData extends CompressedDataStream {

    /**
     * Create empty SMimeCompressedData, with encapContentType_ = ObjectID.cms_data
     */
    SMimeCompressedData() {
        // An empty object defaults its encapsulated content type to id-data.
        super();
        encapContentType_ = ObjectID.cms_data;
    }

    /**
     * Reads the SMimeCompressedData object from the given InputStream or subclass thereof.
     *
     * @param input
     *            the InputStream to read from.
     * @exception IOException
     *                if an error occurs during reading compressed data.
     */
    SMimeCompressedData(InputStream input) throws IOException, CMSParsingException {
        super(input);
    }

    /**
     * Sets the compression algorithm used to compress the content data. A copy of the given
     * AlgorithmID is stored.
     *
     * @param compressionAlgorithm
     *            the AlgorithmID of the compression algorithm used.
     */
    void setCompressionAlgorithm(AlgorithmID compressionAlgorithm) {
        // Clones the AlgorithmID so later changes to the caller's object do not change this one. A
        // null argument throws NullPointerException.
        compressionAlgorithm_ = (AlgorithmID) compressionAlgorithm.clone();
    }

    /**
     * Returns this CompressedData object wrapped in a ContentInfo as ASN1Object.
     *
     * @param blockSize
     *            the input block size to use for this encoding.
     * @exception CMSException
     *                if the encoding fails.
     */
    public ASN1Object toASN1Object(int blockSize) throws CMSException {
        blockSize_ = blockSize;
        // A positive block size gives indefinite-length encoding of the outer SEQUENCE and the [0]
        // wrapper. Otherwise the encoding uses definite length.
        final boolean indefinite = (blockSize_ > 0);
        SEQUENCE sequence = new SEQUENCE(indefinite);
        // ContentInfo layout: the content type OID, then the CompressedData under tag [0].
        sequence.addComponent(getContentType());

        ASN1Object compressedData = super.toASN1Object(blockSize_);

        CON_SPEC content = new CON_SPEC(0, compressedData);
        content.setIndefiniteLength(indefinite);
        sequence.addComponent(content);

        return sequence;
    }

    /**
     * Writes this CompressedData Object to an OutputStream in DER format in blocks of 2048 bytes.
     *
     * @param out
     *            the OutputStream to write the data to.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeTo(OutputStream out) throws IOException {
        // The default block size of 2048 gives indefinite-length encoding.
        writeTo(out, 2048);
    }

    /**
     * Writes this CompressedData Object to an OutputStream in DER format in blocks of blockSize
     * bytes.
     *
     * @param out
     *            the OutputStream to write the data to.
     * @param blockSize
     *            the input block size to use for this encoding.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeTo(OutputStream out, int blockSize) throws IOException {
        // Stored before encoding because toASN1Object() takes no size argument.
        blockSize_ = blockSize;

        try {
            DerCoder.encodeTo(toASN1Object(), out);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }
}

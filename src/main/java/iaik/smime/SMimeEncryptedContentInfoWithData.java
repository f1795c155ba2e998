package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.cms.CMSException;
import iaik.cms.InputStreamCipherEngine;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An encrypted content info that holds its content as a byte array and encrypts it when
 * encoded.
 *
 */
class SMimeEncryptedContentInfoWithData extends PlainContentInfo {
    /**
     * The content data that is run through the cipher when encoding.
     */
    private byte[] plainContent;

    /**
     * Constructs a new EncryptedContentInfo. type represents the type of the content.
     * This is typically id-data.
     *
     * @param type
     *            the type of the content.
     * @param encryptedContentStream
     *            the content stream.
     */
    SMimeEncryptedContentInfoWithData(ObjectID type, InputStream encryptedContentStream) {
        super(type, encryptedContentStream);
    }

    /**
     * Set the content data.
     *
     * @param plainContent
     *            the content data.
     */
    void setPlainContent(byte[] plainContent) {
        this.plainContent = plainContent;
    }

    /**
     * Returns this EncryptedContentInfo as ASN1Object.
     *
     * @return this EncryptedContentInfo as ASN1Object.
     * @exception CMSException
     *                if this object is not correctly initialized.
     */
    public ASN1Object toASN1Object() throws CMSException {
        // The algorithm is required because it is always encoded.
        if (contentEncryptionAlgorithm_ == null) {
            throw new CMSException("contentEncryptionAlgorithm field not set!");
        }

        SEQUENCE sequence = new SEQUENCE(blockSize_ > 0);

        // contentType
        sequence.addComponent(contentType_);

        // contentEncryptionAlgorithm
        sequence.addComponent(contentEncryptionAlgorithm_.toASN1Object());
        // encryptedContent [0] implicit octet string OPTIONAL
        ASN1Object encryptedOctets;
        byte[] encryptedData;

        // Without data the optional [0] field is left out entirely.
        if (plainContent != null) {
            if (cipher_ == null) {
                throw new CMSException("Cipher not initialized!");
            }
            try {
                // Encrypts the whole content in memory. Any failure, including cipher_ not being
                // an InputStreamCipherEngine, becomes a CMSException that keeps only the message.
                encryptedData = Util.readStream(((InputStreamCipherEngine) cipher_)
                        .cipher(new ByteArrayInputStream(plainContent), blockSize_));
            } catch (Exception ex) {
                throw new CMSException(ex.getMessage());
            }
            if (blockSize_ > 0) {
                // A positive block size splits the result into segments of that size. With 5000
                // bytes and a block size of 2048, the segments are 2048, 2048 and 904 bytes.
                encryptedOctets = new OCTET_STRING(new ByteArrayInputStream(encryptedData), blockSize_);
            } else {
                encryptedOctets = new OCTET_STRING(encryptedData);
            }
            // The tag is implicit, and its length form follows the enclosing SEQUENCE.
            CON_SPEC content = new CON_SPEC(0, encryptedOctets, true);
            content.setIndefiniteLength(sequence.indefiniteLength());
            sequence.addComponent(content);
        }
        return sequence;
    }

}

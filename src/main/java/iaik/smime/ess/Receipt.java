/*
 * Builds a signed receipt in one of two ways: on the recipient side from the original SignerInfo,
 * taking its ContentType and ReceiptRequest signed attributes and its signature value, or from a
 * DER stream. Either way it encodes back as a four-element SEQUENCE whose version is always 1.
 * Both constructors fill the same three fields, so toASN1Object behaves the same after either
 * path. Construction failures surface as ESSException or IOException.
 */
package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * A signed receipt (RFC 2634): Receipt ::= SEQUENCE { version INTEGER (1), contentType ContentType,
 * signedContentIdentifier OCTET STRING, originatorSignatureValue OCTET STRING }.
 */
public class Receipt {

    public static final ObjectID oid = ObjectID.receipt;

    // id-aa-receiptRequest; ReceiptRequest ::= SEQUENCE { signedContentIdentifier OCTET STRING, ... }
    private static final ObjectID receiptRequestOid = new ObjectID("1.2.840.113549.1.9.16.2.1", "ReceiptRequest");

    /**
     * Set by either constructor; the three values become the last three elements of the encoding,
     * in this order.
     */
    private ObjectID contentType_;
    private byte[] signedContentIdentifier_;
    private byte[] originatorSignatureValue_;

    /**
     * Makes the receipt for an original SignerInfo: its ContentType attribute, the signedContentIdentifier of its
     * ReceiptRequest attribute and its signature value.
     */
    public Receipt(SignerInfo signerInfo) throws ESSException {
        // Only signed attributes are searched, and a receipt cannot be made when either attribute
        // is absent.
        Attribute contentType = signerInfo.getSignedAttribute(CMSContentType.oid);
        Attribute request = signerInfo.getSignedAttribute(receiptRequestOid);
        if (contentType == null || request == null) {
            throw new ESSException("Cannot create receipt. Missing ContentType or ReceiptRequest attribute!");
        }
        // Malformed attribute values raise runtime exceptions that are turned into an
        // ESSException, for example a first value of the wrong type or a ReceiptRequest without
        // components.
        try {
            contentType_ = (ObjectID) contentType.getValue()[0];
            signedContentIdentifier_ = (byte[]) request.getValue()[0].getComponentAt(0).getValue();
        } catch (RuntimeException ex) {
            throw new ESSException("Cannot create receipt. Invalid attribute: " + ex);
        }
        originatorSignatureValue_ = signerInfo.getSignatureValue();
    }

    /**
     * Reads a DER encoded Receipt.
     */
    public Receipt(InputStream is) throws IOException {
        try {
            ASN1Object obj = DerCoder.decode(is);
            // Accepts exactly four components and a version whose value equals BigInteger.ONE, so
            // a version of 2 or a fifth element is rejected.
            if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 4
                    || !BigInteger.ONE.equals(obj.getComponentAt(0).getValue())) {
                throw new CodingException("Invalid Receipt!");
            }
            // A component of the wrong type throws ClassCastException, which is caught below
            // together with CodingException and reported as IOException.
            contentType_ = (ObjectID) obj.getComponentAt(1);
            signedContentIdentifier_ = (byte[]) obj.getComponentAt(2).getValue();
            originatorSignatureValue_ = (byte[]) obj.getComponentAt(3).getValue();
        } catch (CodingException | ClassCastException ex) {
            throw new IOException("Cannot parse Receipt: " + ex.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(1));
        seq.addComponent(contentType_);
        seq.addComponent(new OCTET_STRING(signedContentIdentifier_));
        seq.addComponent(new OCTET_STRING(originatorSignatureValue_));
        return seq;
    }
}

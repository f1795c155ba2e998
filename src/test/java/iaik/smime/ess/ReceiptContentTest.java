/*
 * Creates a signed message that requests a receipt and builds a signed receipt for its parsed
 * signer info under three signer setups. Each receipt is written and parsed, then its fields and
 * signature are checked against Bouncy Castle's view of the same data. original produces the DER
 * message, and parsedSigner verifies it and returns the first signer info, which ReceiptContent
 * takes as input. A signer info without signed attributes is expected to be refused.
 */
package iaik.smime.ess;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Date;

import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.TestCerts;
import iaik.cms.attributes.CMSContentType;
import iaik.x509.X509Certificate;

class ReceiptContentTest {

    static KeyPair kp;
    static X509Certificate cert;

    @BeforeAll
    static void setUp() throws Exception {
        kp = TestCerts.rsa();
        cert = TestCerts.selfSigned("CN=Alice", kp);
    }

    /** An original signed message (DER ContentInfo); with a receipt request if withAttributes. */
    static byte[] original(boolean withAttributes) throws Exception {
        SignedData sd = new SignedData("Hello receipt".getBytes(), SignedDataStream.IMPLICIT);
        // The digest algorithm is cloned, so this signer info gets its own AlgorithmID object
        // rather than the static sha256 constant.
        SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(cert), (AlgorithmID) AlgorithmID.sha256.clone(),
                kp.getPrivate());
        if (withAttributes) {
            // ReceiptRequest ::= SEQUENCE { signedContentIdentifier, receiptsFrom allOrFirstTier [0], receiptsTo }
            SEQUENCE names = new SEQUENCE();
            names.addComponent(new CON_SPEC(1, new IA5String("alice@example.com"), true));
            SEQUENCE to = new SEQUENCE();
            to.addComponent(names);
            SEQUENCE req = new SEQUENCE();
            req.addComponent(new OCTET_STRING("content-id-1".getBytes()));
            req.addComponent(new CON_SPEC(0, new INTEGER(0), true));
            req.addComponent(to);
            si.setSignedAttributes(new Attribute[] {
                    new Attribute(new CMSContentType(ObjectID.cms_data)),
                    new Attribute(new ObjectID("1.2.840.113549.1.9.16.2.1"), new ASN1Object[] { req }) });
        }
        sd.addSignerInfo(si);
        sd.setCertificates(new X509Certificate[] { cert });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ContentInfo(sd).writeTo(out);
        return out.toByteArray();
    }

    static SignerInfo parsedSigner(byte[] msg) throws Exception {
        SignedData sd = new SignedData(new ByteArrayInputStream(msg));
        // The original is verified at index 0 before its signer info is handed on, so each receipt
        // starts from a message that checks out.
        assertEquals(cert, sd.verify(0));
        return sd.getSignerInfos()[0];
    }

    // mode 0: no attributes given, 1: given attributes, 2: attributes made for a certificate with defaults
    @ParameterizedTest
    @ValueSource(ints = { 0, 1, 2 })
    void receiptSignWriteParseVerify(int mode) throws Exception {
        byte[] msg = original(true);
        SignerInfo orig = parsedSigner(msg);
        ReceiptContent rc = new ReceiptContent(orig);
        // Mode 2 uses the overload that takes a certificate and a boolean to build the attributes.
        // Modes 0 and 1 pass null or an explicit two-attribute array.
        if (mode == 2) {
            rc.setSigner(kp.getPrivate(), cert, null, null, cert, true);
        } else {
            Attribute[] attrs = mode == 0 ? null : new Attribute[] {
                    new Attribute(new CMSContentType(ObjectID.receipt)),
                    new Attribute(new ObjectID("1.2.840.113549.1.9.5"), new ASN1Object[] { new UTCTime(new Date()) }) };
            rc.setSigner(kp.getPrivate(), cert, null, null, attrs);
        }
        rc.setCertificates(new X509Certificate[] { cert });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rc.writeTo(out);
        byte[] enc = out.toByteArray();

        // The receipt is parsed from a data source carrying the content's MIME type, as a received
        // receipt would be read.
        ReceiptContent parsed = new ReceiptContent(new ByteArrayDataSource(enc, rc.getContentType()));
        assertEquals(cert, parsed.verify());
        SignerInfo rsi = parsed.getSignerInfos()[0];
        // In every mode the signed content-type attribute holds the receipt OID, whether the
        // caller gave it or ReceiptContent supplied it.
        assertEquals(ObjectID.receipt, rsi.getSignedAttribute(CMSContentType.oid).getValue()[0]);
        // checked against BC's view of the original: content type, content identifier, signature value,
        // and the digest of its DER signed attributes; the receipt verifies with BC too
        SignerInformation bcOrig = new CMSSignedData(msg).getSignerInfos().iterator().next();
        // The receipt is read by position: index 1 holds the content type, 2 the identifier and 3
        // the signature value; index 0 is not checked.
        ASN1Object receipt = parsed.getReceipt().toASN1Object();
        assertEquals(ObjectID.cms_data, receipt.getComponentAt(1));
        assertArrayEquals("content-id-1".getBytes(), (byte[]) receipt.getComponentAt(2).getValue());
        assertArrayEquals(bcOrig.getSignature(), (byte[]) receipt.getComponentAt(3).getValue());
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(bcOrig.getEncodedSignedAttributes());
        assertArrayEquals(expected, (byte[]) rsi.getSignedAttribute(MsgSigDigest.oid).getValue()[0].getValue());
        CMSSignedData bc = new CMSSignedData(enc);
        // Bouncy Castle reports the encapsulated content type as the receipt OID string, so the
        // receipt parses as ordinary signed-data of that type.
        assertEquals(ObjectID.receipt.getID(), bc.getSignedContentTypeOID());
        assertTrue(bc.getSignerInfos().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.getPublicKey())));
    }

    @Test
    void signerInfoWithoutSignedAttributesRefused() throws Exception {
        SignerInfo orig = parsedSigner(original(false));
        // original(false) sets no signed attributes, so there is no receipt request to answer, and
        // the constructor rejects it with ESSException.
        assertThrows(ESSException.class, () -> new ReceiptContent(orig));
    }
}

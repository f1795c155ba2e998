/*
 * Builds CMS SignedData for each signer kind, writes it, parses it back and checks the result
 * three ways: with the library's own verify, with a JDK Signature over the exact bytes that were
 * signed, and with BouncyCastle's CMS parser. signer makes the key pair and certificate for a kind
 * once and keeps them in KEYS for the rest of the run, so all tests that use a kind share one key.
 * Each cached entry is an array laid out as the signer Javadoc lists. The tests read the
 * certificate at index 1, the expected algorithms at 2 and 3 and the JDK name at 4.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.x509.X509Certificate;

/** CMS signing through SignedDataStream / SignedData / ContentInfo. */
public class SignedDataStreamTest {

    /**
     * Fixed ASCII content; changedContentAndWrongContentTypeFail finds the word "quick" in the
     * encoding and alters it.
     */
    static final byte[] CONTENT = "Signed content: the quick brown fox jumps over the lazy dog.\r\n"
        .getBytes(StandardCharsets.US_ASCII);
    /**
     * Maps a kind name to its signer array; signer fills it lazily and nothing clears it.
     */
    static final Map<String, Object[]> KEYS = new HashMap<>();

    /**
     * Each row holds a kind, the digest and signature AlgorithmIDs that a SignerInfo created with
     * null algorithms is expected to pick for that key, and the JDK Signature name used in
     * jdkVerify.
     */
    static final Object[][] EXPECTED = {
        {"RSA2048", AlgorithmID.sha256, AlgorithmID.rsaEncryption, "SHA256withRSA"},
        {"RSA4096", AlgorithmID.sha384, AlgorithmID.rsaEncryption, "SHA384withRSA"},
        {"P-256", AlgorithmID.sha256, AlgorithmID.ecdsa_With_SHA256, "SHA256withECDSA"},
        {"P-384", AlgorithmID.sha384, AlgorithmID.ecdsa_With_SHA384, "SHA384withECDSA"},
        {"Ed25519", AlgorithmID.sha512, AlgorithmID.ed25519, "Ed25519"},
        {"PSS", AlgorithmID.sha384, AlgorithmID.rsassaPss, "RSASSA-PSS"}};

    /** {KeyPair, certificate, expected digest, expected signature algorithm, JDK signature name}. */
    static Object[] signer(String kind) throws Exception {
        // Only the first call for a kind generates keys; later calls return the same array, so
        // certificates stay equal across tests that compare them.
        if (!KEYS.containsKey(kind)) {
            // The RSA key size is parsed from the name, so "RSA4096" gives 4096. Any P- kind other
            // than P-256 uses secp384r1, and the remaining kind, PSS, gets a 2048-bit RSASSA-PSS
            // key bound to the SHA-384 parameters.
            KeyPair kp = kind.startsWith("RSA") ? TestCerts.keyPair("RSA", Integer.valueOf(kind.substring(3)))
                : kind.startsWith("P-") ? TestCerts.ec(kind.equals("P-256") ? "secp256r1" : "secp384r1")
                : kind.equals("Ed25519") ? TestCerts.keyPair("Ed25519", null)
                : TestCerts.keyPair("RSASSA-PSS",
                    new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4, pss384()));
            // the Ed25519 and RSA-PSS certificates are issued by the RSA one
            X509Certificate cert = kind.equals("Ed25519") || kind.equals("PSS")
                ? TestCerts.cert("CN=" + kind, kp.getPublic(), (X509Certificate) signer("RSA2048")[1],
                    ((KeyPair) signer("RSA2048")[0]).getPrivate())
                : TestCerts.selfSigned("CN=" + kind, kp);
            // The entry is stored only when the kind has an EXPECTED row, so an unknown kind
            // yields null from KEYS.get.
            for (Object[] e : EXPECTED) {
                if (e[0].equals(kind)) {
                    KEYS.put(kind, new Object[] {kp, cert, e[1], e[2], e[3]});
                }
            }
        }
        return KEYS.get(kind);
    }

    /**
     * SHA-384 with MGF1-SHA-384, a 48-byte salt equal to the SHA-384 output length, and trailer
     * field 1. The PSS key, jdkVerify and the createPssAlgorithmID case all rely on these same
     * values.
     */
    static PSSParameterSpec pss384() {
        return new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, 1);
    }

    /** Checks the signature value independently with the JDK over the bytes the signer signed. */
    static void jdkVerify(Object[] s, byte[] signed, byte[] signature) throws Exception {
        // The name comes from index 4, so a caller can pass an array with only the certificate and
        // the name set, as pssAlgorithmIdSignsAndVerifies does.
        Signature sig = Signature.getInstance((String) s[4]);
        if (s[4].equals("RSASSA-PSS")) {
            sig.setParameter(pss384()); // as in the key, and as createPssAlgorithmID(sha384) gives
        }
        sig.initVerify(((X509Certificate) s[1]).getPublicKey());
        sig.update(signed);
        assertTrue(sig.verify(signature), "JDK verification");
    }

    /** BouncyCastle reads the encoding (RFC 4055 RSASSA-PSS-params included) and verifies it. */
    static void bcVerify(byte[] der, X509Certificate cert) throws Exception {
        // Only the first SignerInfo is verified; the tests produce exactly one.
        assertTrue(new CMSSignedData(der).getSignerInfos().iterator().next().verify(
            new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(cert.getPublicKey())),
            "BouncyCastle verification");
    }

    static SignerInfo newSigner(Object[] s) {
        // Null digest and signature algorithms leave the choice to SignerInfo, and the tests then
        // check that choice against the EXPECTED row.
        return new SignerInfo((X509Certificate) s[1], null, null, ((KeyPair) s[0]).getPrivate());
    }

    /** Streamed, with signed attributes, in a ContentInfo; parsed streamed (implicitly tagged SignerInfos). */
    @ParameterizedTest
    @ValueSource(strings = {"RSA2048", "RSA4096", "P-256", "P-384", "Ed25519", "PSS"})
    void signStreamedWithSignedAttributes(String kind) throws Exception {
        Object[] s = signer(kind);
        SignerInfo si = newSigner(s);
        assertEquals(s[2], si.getDigestAlgorithm());
        assertEquals(s[3], si.getSignatureAlgorithm());
        // The test adds only the content type; the message digest attribute asserted below appears
        // without the test adding it.
        si.addSignedAttribute(new Attribute(new CMSContentType(ObjectID.cms_data)));
        // IMPLICIT carries the content inside the message, so the parser can return it.
        SignedDataStream sd = new SignedDataStream(new ByteArrayInputStream(CONTENT), SignedDataStream.IMPLICIT);
        sd.addSignerInfo(si);
        // Without this certificate, parsed.verify(0) would have no certificate to return.
        sd.setCertificates(new Certificate[] {(X509Certificate) s[1]});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ContentInfo(sd).writeTo(out);

        SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
        // The content must be read to the end before verify, because the streamed parser computes
        // the digest while the content passes through.
        assertArrayEquals(CONTENT, parsed.getInputStream().readAllBytes());
        // verify(0) checks the first signer and returns the certificate it found for that signer
        // among the ones in the message.
        assertEquals(s[1], parsed.verify(0));
        SignerInfo p = parsed.getSignerInfos()[0];
        assertEquals(s[2], p.getDigestAlgorithm());
        assertEquals(s[3], p.getSignatureAlgorithm());
        assertNotNull(p.getSignedAttributeValue(CMSMessageDigest.oid));
        // With signed attributes the signature covers the DER SET of those attributes, not the
        // content, so the JDK checks that encoding.
        jdkVerify(s, DerCoder.encode(p.getSignedAttrs().toAsn1SET(true)), p.getSignatureValue());
        bcVerify(out.toByteArray(), (X509Certificate) s[1]);
    }

    /** Not streamed, without signed attributes (EdDSA then signs the content itself); parsed as ASN1Object. */
    @ParameterizedTest
    @ValueSource(strings = {"RSA2048", "P-256", "Ed25519", "PSS"})
    void signWithoutSignedAttributes(String kind) throws Exception {
        Object[] s = signer(kind);
        SignedData sd = new SignedData(CONTENT, SignedDataStream.IMPLICIT);
        sd.addSignerInfo(newSigner(s));
        byte[] der = DerCoder.encode(new ContentInfo(sd).toASN1Object());

        SignedData parsed = new SignedData(DerCoder.decode(der));
        assertArrayEquals(CONTENT, parsed.getContent());
        // No certificates were set, so the signer's certificate is passed to verify.
        SignerInfo p = parsed.verify((X509Certificate) s[1]);
        assertEquals(0, p.getSignedAttributes().length);
        parsed.verify(((X509Certificate) s[1]).getPublicKey(), 0);
        // Without signed attributes the signature input is the content itself. The JDK names hash
        // it internally, and Ed25519 signs it directly.
        jdkVerify(s, CONTENT, p.getSignatureValue());
        bcVerify(der, (X509Certificate) s[1]);
        // another key does not verify
        PublicKey other = ((X509Certificate) signer(kind.equals("P-256") ? "RSA2048" : "P-256")[1]).getPublicKey();
        // A wrong key makes verify throw a SignatureException rather than return normally.
        assertThrows(java.security.SignatureException.class, () -> parsed.verify(other, 0));
    }

    @Test
    void changedContentAndWrongContentTypeFail() throws Exception {
        Object[] s = signer("P-256");
        SignerInfo si = newSigner(s);
        si.addSignedAttribute(new Attribute(new CMSContentType(ObjectID.cms_data)));
        SignedData sd = new SignedData(CONTENT, SignedDataStream.IMPLICIT);
        sd.addSignerInfo(si);
        byte[] der = DerCoder.encode(sd.toASN1Object());
        byte[] tampered = der.clone();
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset.
        // Flipping the low bit of the first byte of "quick" changes the encapsulated content but
        // leaves the signed attributes as they were.
        tampered[new String(der, StandardCharsets.ISO_8859_1).indexOf("quick")] ^= 1;
        SignedDataStream changed = new SignedDataStream(new ByteArrayInputStream(tampered));
        // The content is read so the digest is computed over the altered bytes.
        changed.getInputStream().readAllBytes();
        // The signature over the attributes is still valid, so the failure shows up as a content
        // hash mismatch.
        assertThrows(InvalidContentHashException.class,
            () -> changed.verify(((X509Certificate) s[1]).getPublicKey(), 0));

        // the same (valid) signer over the same content, under another eContentType
        SignerInfo signed = new SignedData(DerCoder.decode(der)).getSignerInfos()[0];
        // The signer's content type attribute names id-data while this SignedData declares another
        // eContentType. The digest still matches because the content is the same, so only the type
        // check fails.
        ObjectID tstInfo = new ObjectID("1.2.840.113549.1.9.16.1.4");
        SignedData other = new SignedData(CONTENT, tstInfo, SignedDataStream.IMPLICIT);
        other.addSignerInfo(signed);
        assertThrows(InvalidContentTypeException.class,
            () -> other.verify(((X509Certificate) s[1]).getPublicKey(), 0));
    }

    /** The DER encoding read as ASN1Object and read from a stream gives the same SignerInfo. */
    @Test
    void signerInfoFromAsn1ObjectAndStream() throws Exception {
        Object[] s = signer("RSA2048");
        X509Certificate cert = (X509Certificate) s[1];
        // Naming the signer by subject key identifier, not by issuer and serial, makes this a
        // version 3 SignerInfo. TestCerts adds the extension that isSignerCertificate matches
        // against.
        SignerInfo si = new SignerInfo(new SubjectKeyID(cert), null, null, ((KeyPair) s[0]).getPrivate());
        si.addSignedAttribute(new Attribute(new CMSContentType(ObjectID.cms_data)));
        SignedData sd = new SignedData(CONTENT, SignedDataStream.EXPLICIT);
        sd.addSignerInfo(si);
        // No certificates or CRLs are set, so component 3 of the SignedData SEQUENCE is the
        // signerInfos SET, and component 0 of that is the only SignerInfo.
        byte[] der = DerCoder.encode(sd.toASN1Object().getComponentAt(3).getComponentAt(0));

        SignerInfo a = new SignerInfo(DerCoder.decode(der));
        // The same bytes read through the stream decoder must give an equal SignerInfo.
        SignerInfo b = new SignerInfo(new DerInputStream(new ByteArrayInputStream(der)).readSequence());
        for (SignerInfo x : new SignerInfo[] {a, b}) {
            assertEquals(3, x.getVersion());
            assertTrue(x.isSignerCertificate(cert));
            assertEquals(AlgorithmID.sha256, x.getDigestAlgorithm());
            assertEquals(AlgorithmID.rsaEncryption, x.getSignatureAlgorithm());
            // Parsing does not sign again, so the signature value equals the one computed during
            // encoding.
            assertArrayEquals(si.getSignatureValue(), x.getSignatureValue());
            // The content type added above plus the message digest attribute.
            assertEquals(2, x.getSignedAttributes().length);
        }
        assertEquals(a.getSignerIdentifier(), b.getSignerIdentifier());
    }

    /** SigningCertificate(V2) attributes tell the signer's certificate from a twin with the same issuer and serial. */
    @Test
    void signingCertificateAttributes() throws Exception {
        // Saving and restoring the serial counter makes the twin reuse cert's serial. Both are
        // self-signed with the same subject, so issuer and serial match while the keys differ.
        long serial = TestCerts.serial;
        KeyPair kp = TestCerts.rsa();
        X509Certificate cert = TestCerts.selfSigned("CN=Twin", kp);
        TestCerts.serial = serial;
        X509Certificate twin = TestCerts.selfSigned("CN=Twin", TestCerts.rsa());
        Certificate[] chain = {cert};
        for (Attribute attr : new Attribute[] {
            new Attribute(Utils.makeSigningCertificate(chain, null, true)),
            new Attribute(Utils.makeSigningCertificateV2(chain, AlgorithmID.sha256, null, false))}) {
            SignerInfo si = new SignerInfo(cert, null, null, kp.getPrivate());
            si.addSignedAttribute(new Attribute(new CMSContentType(ObjectID.cms_data)));
            si.addSignedAttribute(attr);
            SignedData sd = new SignedData(CONTENT, SignedDataStream.IMPLICIT);
            sd.addSignerInfo(si);
            // The twin comes before the real certificate, so choosing by issuer and serial alone
            // would not give cert. The SigningCertificate attribute is what tells the two apart.
            sd.setCertificates(new Certificate[] {twin, cert});
            SignedData parsed = new SignedData(DerCoder.decode(DerCoder.encode(sd.toASN1Object())));
            SignerInfo p = parsed.getSignerInfos()[0];
            assertTrue(p.isSignerCertificate(cert));
            assertFalse(p.isSignerCertificate(twin));
            // Of the two included certificates, verify(0) must return the real one.
            assertEquals(cert, parsed.verify(0));
        }
    }

    /** A signed attribute added after encoding is signed when encoding again. */
    @Test
    void signedAttributeAddedAfterEncoding() throws Exception {
        Object[] s = signer("P-256");
        SignerInfo si = newSigner(s);
        si.addSignedAttribute(new Attribute(new CMSContentType(ObjectID.cms_data)));
        SignedData sd = new SignedData(CONTENT, SignedDataStream.IMPLICIT);
        sd.addSignerInfo(si);
        // Encoding signs the SignerInfo once, over two signed attributes.
        sd.toASN1Object();
        // An attribute added afterwards must make the next encoding sign again over three
        // attributes, or the verify below fails.
        si.addSignedAttribute(new Attribute(
            Utils.makeSigningCertificateV2(new Certificate[] {(X509Certificate) s[1]}, AlgorithmID.sha256, null, false)));
        SignedData parsed = new SignedData(DerCoder.decode(DerCoder.encode(sd.toASN1Object())));
        assertEquals(3, parsed.getSignerInfos()[0].getSignedAttributes().length);
        parsed.verify((X509Certificate) s[1]);
    }

    /** createPssAlgorithmID: an explicit RSASSA-PSS (SHA-384) ID for a plain RSA key signs and verifies. */
    @Test
    void pssAlgorithmIdSignsAndVerifies() throws Exception {
        Object[] s = signer("RSA2048");
        // An explicit RSASSA-PSS ID with SHA-384 parameters, used with a plain RSA key and
        // certificate instead of a PSS key.
        AlgorithmID pss = Utils.createPssAlgorithmID(AlgorithmID.sha384);
        SignerInfo si = new SignerInfo((X509Certificate) s[1], AlgorithmID.sha384, pss, ((KeyPair) s[0]).getPrivate());
        si.addSignedAttribute(new Attribute(new CMSContentType(ObjectID.cms_data)));
        SignedDataStream sd = new SignedDataStream(new ByteArrayInputStream(CONTENT), SignedDataStream.IMPLICIT);
        sd.addSignerInfo(si);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sd.writeTo(out);
        SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
        // The content is read first so the digest is ready for verify.
        parsed.getInputStream().readAllBytes();
        // No certificates were written, so verify takes the public key directly.
        parsed.verify(((X509Certificate) s[1]).getPublicKey(), 0);
        SignerInfo p = parsed.getSignerInfos()[0];
        // jdkVerify reads only index 1, the certificate, and index 4, the JDK name; the other
        // slots stay null.
        jdkVerify(new Object[] {null, s[1], null, null, "RSASSA-PSS"},
            DerCoder.encode(p.getSignedAttrs().toAsn1SET(true)), p.getSignatureValue());
    }
}

/*
 * Tests authenticated encryption with AuthEnvelopedDataStream for two RSA recipients: one found by
 * IssuerAndSerialNumber with PKCS#1 v1.5 key transport, one by SubjectKeyID with OAEP over
 * SHA-256. The shared keys, certificates, identifiers and 5000-byte content are built once by init
 * and reused, also by EnvelopedDataStreamTest through static import. encrypt, parse and decrypt
 * form the round trip that each test combines: write, reread whole or streamed, then set up the
 * cipher for one recipient and read the content, where a failed MAC shows up as an IOException.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.Provider;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSAuthEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransAuthEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputAEADEncryptor;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

/** AuthEnvelopedDataStream: AES-GCM / AES-CCM for an RSA PKCS#1 v1.5 and an RSA-OAEP recipient. */
public class AuthEnvelopedDataStreamTest {

    /**
     * An attribute type used only for the unauthenticated attribute, so the test can tell it apart
     * from the authenticated ContentType.
     */
    static final ObjectID NOTE = new ObjectID("1.2.840.113549.1.9.2", "unstructuredName");
    static KeyPair[] keys = new KeyPair[2];
    static X509Certificate[] certs = new X509Certificate[2];
    static KeyIdentifier[] ids = new KeyIdentifier[2];
    static byte[] data = new byte[5000];
    static final Provider BC = new BouncyCastleProvider();

    @BeforeAll
    static void init() throws Exception {
        // Guard so that repeated calls, including direct ones from EnvelopedDataStreamTest, keep
        // the first keys and certificates.
        if (keys[0] != null) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            keys[i] = TestCerts.rsa();
            certs[i] = TestCerts.selfSigned("CN=Recipient " + i, keys[i]);
        }
        // The two recipients use different identifier kinds, matching the two
        // KeyTransRecipientInfo variants built in encrypt.
        ids[0] = new IssuerAndSerialNumber(certs[0]);
        ids[1] = new SubjectKeyID(certs[1]);
        for (int i = 0; i < data.length; i++) {
            // A repeating byte pattern: i * 7 wraps at 256, so index 37 gives 259, stored as 3.
            data[i] = (byte) (i * 7);
        }
    }

    /** Encrypts data for both recipients with both kinds of attributes; written bare or in a ContentInfo. */
    static byte[] encrypt(AlgorithmID alg, boolean contentInfo) throws Exception {
        // The clones keep the shared AlgorithmID constants themselves from being handed to the
        // stream objects.
        AuthEnvelopedDataStream ed = new AuthEnvelopedDataStream(new ByteArrayInputStream(data),
            (AlgorithmID) alg.clone());
        ed.addRecipientInfo(new KeyTransRecipientInfo(certs[0], (AlgorithmID) AlgorithmID.rsaEncryption.clone()));
        ed.addRecipientInfo(new KeyTransRecipientInfo(certs[1], KeyIdentifier.SUBJECT_KEY_ID,
            Utils.createOaepAlgorithmID(AlgorithmID.sha256)));
        ed.setAuthenticatedAttributes(new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)) });
        ed.setUnauthenticatedAttributes(new Attribute[] {
            new Attribute(NOTE, new ASN1Object[] { new UTF8String("not authenticated") }) });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bare output is what parse reads back; the ContentInfo form is what BouncyCastle's
        // CMSAuthEnvelopedData parses in bouncyCastleInterop.
        if (contentInfo) {
            new ContentInfo(ed).writeTo(out);
        } else {
            ed.writeTo(out, 1000);
        }
        return out.toByteArray();
    }

    static AuthEnvelopedDataStream parse(byte[] enc, boolean streaming) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(enc);
        // The cast of null picks the three-argument constructor, which is also given data.length;
        // otherwise the one-argument constructor reads the whole encoding.
        return streaming ? new AuthEnvelopedDataStream(in, (byte[]) null, data.length) : new AuthEnvelopedDataStream(in);
    }

    /** Decrypts for recipient r, selected by index (0), KeyIdentifier (1) or certificate (2). */
    static byte[] decrypt(AuthEnvelopedDataStream ed, int r, int way) throws Exception {
        if (way == 0) {
            ed.setupCipher(keys[r].getPrivate(), r);
        } else if (way == 1) {
            ed.setupCipher(keys[r].getPrivate(), ids[r]);
        } else {
            ed.setupCipher(keys[r].getPrivate(), certs[r]);
        }
        // Reading the stream to its end is where a wrong MAC is expected to surface as an
        // IOException, which changedByteFailsMac relies on.
        return Util.readStream(ed.getInputStream());
    }

    static Stream<Arguments> algorithms() {
        // Covers both GCM and CCM at two key sizes, alternating between parsing at once and
        // streaming.
        return Stream.of(Arguments.of(AlgorithmID.aes128_GCM, false), Arguments.of(AlgorithmID.aes256_GCM, true),
            Arguments.of(AlgorithmID.aes128_CCM, false), Arguments.of(AlgorithmID.aes256_CCM, true));
    }

    /** Each recipient, selected each way, parsed at once or streamed, gets content and attributes. */
    @ParameterizedTest
    @MethodSource("algorithms")
    void roundTrip(AlgorithmID alg, boolean streaming) throws Exception {
        byte[] enc = encrypt(alg, false);
        for (int r = 0; r < 2; r++) {
            for (int way = 0; way < 3; way++) {
                // Parsed anew for every recipient and selection way, since each decryption
                // consumes the content stream.
                AuthEnvelopedDataStream ed = parse(enc, streaming);
                assertArrayEquals(data, decrypt(ed, r, way), "recipient " + r + ", way " + way);
                Attribute ct = ed.getAuthenticatedAttribute(CMSContentType.oid);
                assertEquals(ObjectID.cms_data, ct.getValue()[0]);
                assertEquals("not authenticated", ed.getUnauthenticatedAttribute(NOTE).getValue()[0].getValue());
                // The authentication tag is 16 bytes for all four algorithms.
                assertEquals(16, ed.getMac().length);
            }
        }
    }

    /** A changed byte of the ciphertext or of the authenticated attributes fails the MAC. */
    @Test
    void changedByteFailsMac() throws Exception {
        byte[] enc = encrypt(AlgorithmID.aes128_GCM, false);
        AuthEnvelopedDataStream ed = parse(enc, false);
        byte[] cipherText = ((EncryptedContentInfo) ed.getEncryptedContentInfo()).getContent();
        byte[] contentType = DerCoder.encode(ObjectID.cms_data);
        // a ciphertext byte; the content type value of the authenticated attribute (after the content)
        int[] positions = { indexOf(enc, Arrays.copyOf(cipherText, 32), 0) + 20,
            indexOf(enc, contentType, enc.length - 100) + contentType.length - 1 };
        // The first position lies 20 bytes into the ciphertext, located by its first 32 bytes. The
        // second is the last byte of the encoded cms_data OID, searched only in the final 100
        // bytes so that the content type inside the earlier EncryptedContentInfo is skipped.
        for (int pos : positions) {
            // A failed search returns -1, which would leave either position below 40, so this
            // confirms both were found.
            assertTrue(pos > 40);
            for (boolean streaming : new boolean[] { false, true }) {
                byte[] changed = enc.clone();
                // Flipping the lowest bit changes one byte, and both parse modes must then fail
                // inside decrypt.
                changed[pos] ^= 1;
                AuthEnvelopedDataStream bad = parse(changed, streaming);
                assertThrows(IOException.class, () -> decrypt(bad, 0, 0));
            }
        }
    }

    /** The private key of one recipient opens neither recipient info of the other. */
    @Test
    void keyOfOtherRecipientFails() throws Exception {
        byte[] enc = encrypt(AlgorithmID.aes128_GCM, false);
        for (int r = 0; r < 2; r++) {
            AuthEnvelopedDataStream ed = parse(enc, false);
            KeyPair other = keys[1 - r];
            // Copied into an effectively final variable so the lambda can use it.
            int index = r;
            Exception e = assertThrows(Exception.class, () -> {
                ed.setupCipher(other.getPrivate(), index);
                Util.readStream(ed.getInputStream());
            });
            // The failure may come from key unwrapping in setupCipher or only while reading, so
            // three exception types are accepted.
            assertTrue(e instanceof InvalidKeyException || e instanceof CMSException || e instanceof IOException, e.toString());
        }
    }

    /** A recipient whose key cannot be encrypted (EC certificate, RSA key transport): no content stream. */
    @Test
    void failedSetupGivesNoContentStream() throws Exception {
        AuthEnvelopedDataStream ed = new AuthEnvelopedDataStream(new ByteArrayInputStream(data),
            (AlgorithmID) AlgorithmID.aes128_GCM.clone());
        KeyPair ec = TestCerts.ec("secp256r1");
        // Sets up RSA key transport for an EC certificate; adding it is not expected to throw,
        // only asking for the content stream is.
        ed.addRecipientInfo(new KeyTransRecipientInfo(TestCerts.selfSigned("CN=EC", ec),
            (AlgorithmID) AlgorithmID.rsaEncryption.clone()));
        assertThrows(IllegalStateException.class, ed::getInputStream);
    }

    /** BouncyCastle's CMS decrypts what this wrote and the other way round (AAD, GCM and OAEP parameters). */
    @Test
    void bouncyCastleInterop() throws Exception {
        // Recipients are taken in list order, so index r is expected to hold the info for keys[r].
        List<RecipientInformation> ris = new ArrayList<>(
            new CMSAuthEnvelopedData(encrypt(AlgorithmID.aes128_GCM, true)).getRecipientInfos().getRecipients());
        for (int r = 0; r < 2; r++) {
            assertArrayEquals(data, ris.get(r).getContent(new JceKeyTransAuthEnvelopedRecipient(keys[r].getPrivate()).setProvider(BC)));
        }
        CMSAuthEnvelopedDataGenerator gen = new CMSAuthEnvelopedDataGenerator();
        addBcRecipients(gen);
        gen.setAuthenticatedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(
            new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)))));
        // The cast selects the AEAD generator path, and the contentType attribute set above is
        // authenticated as AAD.
        byte[] enc = gen.generate(new CMSProcessableByteArray(data),
            (OutputAEADEncryptor) new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_GCM).setProvider(BC).build()).getEncoded();
        for (int r = 0; r < 2; r++) {
            // Recipient 0 is read from the whole encoding and recipient 1 is streamed, both found
            // by KeyIdentifier.
            assertArrayEquals(data, decrypt(parse(enc, r == 1), r, 1));
        }
    }

    /** Recipient 0 by IssuerAndSerialNumber with PKCS#1 v1.5, recipient 1 by SubjectKeyID with OAEP (SHA-256). */
    static void addBcRecipients(CMSEnvelopedGenerator gen) throws Exception {
        // Typed as CMSEnvelopedGenerator so that both the enveloped and the auth-enveloped
        // BouncyCastle generators can use it.
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certs[0]));
        // Uses the same subject key identifier bytes as ids[1] and spells out OAEP with SHA-256,
        // MGF1 with SHA-256 and the default label.
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(((SubjectKeyID) ids[1]).getKeyIdentifier(),
            new JcaAlgorithmParametersConverter().getAlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)),
            keys[1].getPublic()));
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        // Scans forward from the index from while b still fits, and returns -1 when there is no
        // match.
        for (int i = from; i + b.length <= a.length; i++) {
            if (Arrays.equals(a, i, i + b.length, b, 0, b.length)) {
                return i;
            }
        }
        return -1;
    }
}

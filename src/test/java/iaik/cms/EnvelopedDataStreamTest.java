/*
 * Tests EnvelopedDataStream with AES-CBC for the same two recipients and content as
 * AuthEnvelopedDataStreamTest, whose shared fields, init and addBcRecipients it imports
 * statically. encrypt writes a bare EnvelopedData that roundTrip rereads for each recipient and
 * selection way. bouncyCastleInterop exchanges encodings with BouncyCastle in both directions.
 */
package iaik.cms;

import static iaik.cms.AuthEnvelopedDataStreamTest.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.junit.jupiter.api.Test;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

/** EnvelopedDataStream: AES-CBC for an RSA PKCS#1 v1.5 and an RSA-OAEP recipient. */
public class EnvelopedDataStreamTest {

    /**
     * The encoding is a bare EnvelopedData, not wrapped in a ContentInfo.
     */
    static byte[] encrypt() throws Exception {
        EnvelopedDataStream ed = new EnvelopedDataStream(new ByteArrayInputStream(data),
            (AlgorithmID) AlgorithmID.aes256_CBC.clone());
        ed.addRecipientInfo(new KeyTransRecipientInfo(certs[0], (AlgorithmID) AlgorithmID.rsaEncryption.clone()));
        ed.addRecipientInfo(new KeyTransRecipientInfo(certs[1], KeyIdentifier.SUBJECT_KEY_ID,
            Utils.createOaepAlgorithmID(AlgorithmID.sha256)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ed.writeTo(out, 1000);
        return out.toByteArray();
    }

    /** Each recipient, selected by index, KeyIdentifier and certificate, gets the content back. */
    @Test
    void roundTrip() throws Exception {
        // Called directly because the @BeforeAll belongs to the other class; its guard keeps the
        // keys from being made twice.
        init();
        byte[] enc = encrypt();
        for (int r = 0; r < 2; r++) {
            for (int way = 0; way < 3; way++) {
                EnvelopedDataStream parsed = new EnvelopedDataStream(new ByteArrayInputStream(enc));
                // Way 0 selects by index, 1 by KeyIdentifier and 2 by certificate, and each
                // returns the recovered content-encryption key.
                javax.crypto.SecretKey key = way == 0 ? parsed.setupCipher(keys[r].getPrivate(), r)
                    : way == 1 ? parsed.setupCipher(keys[r].getPrivate(), ids[r])
                    : parsed.setupCipher(keys[r].getPrivate(), certs[r]);
                // AES-256 gives a 32-byte key.
                assertEquals(32, key.getEncoded().length);
                assertArrayEquals(data, Util.readStream(parsed.getInputStream()), "recipient " + r + ", way " + way);
            }
        }
    }

    /** BouncyCastle's CMS decrypts what this wrote (in a ContentInfo) and the other way round. */
    @Test
    void bouncyCastleInterop() throws Exception {
        init();
        // Wraps the bare encoding in a BouncyCastle ContentInfo of type envelopedData, which is
        // what CMSEnvelopedData expects.
        List<RecipientInformation> ris = new ArrayList<>(new CMSEnvelopedData(new org.bouncycastle.asn1.cms.ContentInfo(
            CMSObjectIdentifiers.envelopedData, ASN1Primitive.fromByteArray(encrypt()))).getRecipientInfos().getRecipients());
        for (int r = 0; r < 2; r++) {
            assertArrayEquals(data, ris.get(r).getContent(new JceKeyTransEnvelopedRecipient(keys[r].getPrivate()).setProvider(BC)));
        }
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        addBcRecipients(gen);
        // BouncyCastle encrypts with AES-128-CBC to the recipients added by addBcRecipients, and
        // each is then found here by certificate.
        byte[] enc = gen.generate(new CMSProcessableByteArray(data),
            new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded();
        for (int r = 0; r < 2; r++) {
            // Parsed anew for each recipient because reading the content consumes the stream.
            EnvelopedDataStream parsed = new EnvelopedDataStream(new ByteArrayInputStream(enc));
            parsed.setupCipher(keys[r].getPrivate(), certs[r]);
            assertArrayEquals(data, Util.readStream(parsed.getInputStream()));
        }
    }
}

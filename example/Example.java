/*
 * Loads the first key entry of a PKCS#12 keystore, wraps the file's text in an S/MIME signed or
 * encrypted message, writes that message into memory, and then parses those bytes back as a
 * receiver would. Signing embeds the certificate and adds one signer, and the read-back verifies
 * that signer. Encrypting addresses the content to the same certificate, so the loaded private key
 * can decrypt it. The run ends by comparing the recovered text with the file after both have their
 * line ends normalized.
 */
import iaik.asn1.structures.AlgorithmID;
import iaik.smime.EncryptedContent;
import iaik.smime.SignedContent;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Signs and verifies, or encrypts and decrypts, a text file as an S/MIME message with the key and
 * certificate of a PKCS#12 keystore.
 *
 * Usage: java Example.java sign|encrypt keystore.p12 password file
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Exits with status 2 unless there are exactly four arguments and the mode is sign or
        // encrypt.
        if (args.length != 4 || !(args[0].equals("sign") || args[0].equals("encrypt"))) {
            System.err.println("Usage: java Example.java sign|encrypt keystore.p12 password file");
            System.exit(2);
        }
        // One password opens both the keystore and the key entry read from it.
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        // Only the first alias is used; a keystore with no entries makes nextElement throw
        // NoSuchElementException.
        String alias = keyStore.aliases().nextElement();
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
        X509Certificate cert = X509Certificate.toIaik(keyStore.getCertificate(alias));
        System.out.println("Key \"" + alias + "\": " + cert.getSubjectDN());
        String text = Files.readString(Path.of(args[3]));

        Session session = Session.getInstance(new Properties());
        MimeMessage message = new MimeMessage(session);
        message.setSubject("S/MIME example: " + args[0]);
        if (args[0].equals("sign")) {
            SignedContent signed = new SignedContent(false);
            signed.setContent(text, "text/plain; charset=UTF-8");
            signed.setCertificates(new Certificate[] { cert });
            signed.addSigner(key, cert);
            message.setContent(signed, signed.getContentType());
            signed.setHeaders(message);
        } else {
            EncryptedContent encrypted = new EncryptedContent();
            encrypted.setContent(text, "text/plain; charset=UTF-8");
            // The sender's own certificate is the recipient, so the private key loaded above can
            // decrypt the message in the read-back below.
            encrypted.addRecipient(cert, AlgorithmID.rsaEncryption);
            encrypted.setEncryptionAlgorithm(AlgorithmID.aes256_CBC, 256);
            message.setContent(encrypted, encrypted.getContentType());
            encrypted.setHeaders(message);
        }
        // Updates the message headers from the content set above before the message is written
        // out.
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        // Runs of whitespace, such as a folded header line, are collapsed so the content type
        // prints on one line.
        System.out.println(args[0] + "ed " + args[3] + ": " + out.size() + " bytes, "
            + message.getContentType().replaceAll("\\s+", " "));

        // read the message back as a receiver does
        MimeMessage received = new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
        // The parsed content type picks the branch, not args[0]; any content that is not
        // SignedContent is cast to EncryptedContent.
        Object content = received.getContent();
        if (content instanceof SignedContent) {
            SignedContent signed = (SignedContent) content;
            // Index 0 is the single signer added when signing; the signer's certificate is
            // returned and printed.
            X509Certificate signer = signed.verify(0);
            System.out.println("Signature valid, signed by " + signer.getSubjectDN());
            // The signed text is the first body part inside the signed content.
            content = signed.getBodyPart(0).getContent();
        } else {
            EncryptedContent encrypted = (EncryptedContent) content;
            // Finds this certificate's recipient entry and unwraps the symmetric key with the
            // private key, after which getContent returns the plaintext.
            encrypted.decryptSymmetricKey(key, encrypted.getRecipientInfoIndex(cert));
            System.out.println("Decrypted with " + encrypted.getEncryptionAlgorithm().getName());
            content = encrypted.getContent();
        }
        // S/MIME sends text with CRLF line ends
        String result = content.toString().replace("\r\n", "\n");
        // Both sides are reduced to LF line ends, so a file with CRLF line ends still matches.
        System.out.println("Content " + (result.equals(text.replace("\r\n", "\n")) ? "matches" : "DIFFERS from") + " the file:");
        System.out.print(result);
    }
}

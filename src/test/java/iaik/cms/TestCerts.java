/*
 * Generates key pairs with the installed JCA providers and builds X.509 certificates with
 * BouncyCastle's builder. Each certificate is returned re-parsed from its DER as the library's
 * X509Certificate. Every certificate built shares the static serial counter and advances it by
 * one, so serials stay distinct unless a test resets the counter.
 */
package iaik.cms;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import iaik.x509.X509Certificate;

/** Test keys and certificates, made with bcpkix. */
public class TestCerts {

    static long serial = 1; // tests may set it to make a twin (same issuer and serial)

    public static KeyPair keyPair(String alg, Object param) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
        // An Integer is taken as a key size and any other non-null value must be an
        // AlgorithmParameterSpec. Null keeps the generator's default parameters, as Ed25519 uses.
        if (param instanceof Integer) {
            kpg.initialize((Integer) param);
        } else if (param != null) {
            kpg.initialize((AlgorithmParameterSpec) param);
        }
        return kpg.generateKeyPair();
    }

    public static KeyPair rsa() throws Exception {
        return keyPair("RSA", 2048);
    }

    public static KeyPair ec(String curve) throws Exception {
        return keyPair("EC", new java.security.spec.ECGenParameterSpec(curve));
    }

    /** A certificate for subject's key, signed by issuerKey; selfsigned when issuer is null. */
    public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey)
            throws Exception {
        return cert(subject, key, issuer, issuerKey, 0);
    }

    /** As above, with a KeyUsage extension of the given bits (bc KeyUsage constants) unless 0. */
    public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
            int keyUsage) throws Exception {
        // A self-signed certificate uses the subject as issuer name; otherwise the issuer name
        // comes from the issuer's subject in its RFC 2253 string form.
        X500Name issuerName = new X500Name(issuer == null ? subject : issuer.getSubjectX500Principal().getName());
        // Valid from one hour before now (3600000 ms) to one day after (86400000 ms), so a freshly
        // made certificate is already in its validity period.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++),
                new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name(subject), key);
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key));
        if (issuer != null) {
            b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuer.getPublicKey()));
        }
        // The critical basicConstraints extension marks only self-signed certificates as CAs;
        // issued certificates are end entities.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
        if (keyUsage != 0) {
            b.addExtension(Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(keyUsage));
        }
        String alg = issuerKey.getAlgorithm();
        // The signature algorithm follows the issuer's key: a SHA-256 variant for RSA, EC and
        // RSASSA-PSS keys, and otherwise the key's own algorithm name, which suits Ed25519.
        String sigAlg = alg.equals("RSA") ? "SHA256withRSA" : alg.startsWith("EC") ? "SHA256withECDSA"
                : alg.equals("RSASSA-PSS") ? "SHA256withRSAandMGF1" : alg;
        byte[] der = b.build(new JcaContentSignerBuilder(sigAlg).build(issuerKey)).getEncoded();
        // Re-parsing the DER gives the library's certificate type, which the CMS classes take.
        return new X509Certificate(der);
    }

    public static X509Certificate selfSigned(String subject, KeyPair kp) throws Exception {
        return cert(subject, kp.getPublic(), null, kp.getPrivate());
    }
}

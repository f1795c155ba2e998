package iaik.smime.ess.utils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Converts certificates and keys between the iaik.x509 classes and those of a named JCA provider.
 */
final class ESSUtil {

    private ESSUtil() {
    }

    static X509Certificate convertCertificate(Certificate cert) {
        return Util.convertCertificate(cert);
    }

    static X509Certificate[] convertCertificateChain(Certificate[] certs) {
        return Util.convertCertificateChain(certs);
    }

    /** The key as key of the given provider (the first one that knows its algorithm, if null). */
    static Key convertKey(Key key, String provider) throws GeneralSecurityException {
        KeyFactory kf = provider == null ? KeyFactory.getInstance(key.getAlgorithm())
                : KeyFactory.getInstance(key.getAlgorithm(), provider);
        return key instanceof PrivateKey ? kf.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()))
                : kf.generatePublic(new X509EncodedKeySpec(key.getEncoded()));
    }

    /** The certificate as certificate of the given provider (the default one, if null). */
    static Certificate convertCertificate(Certificate cert, String provider) throws GeneralSecurityException {
        CertificateFactory cf = provider == null ? CertificateFactory.getInstance("X.509")
                : CertificateFactory.getInstance("X.509", provider);
        return cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

    static Certificate[] convertCertificateChain(Certificate[] certs, String provider)
            throws GeneralSecurityException {
        Certificate[] result = new Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            result[i] = convertCertificate(certs[i], provider);
        }
        return result;
    }
}
